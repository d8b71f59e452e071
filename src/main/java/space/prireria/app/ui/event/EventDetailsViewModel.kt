/*
 * Exposes one event and its contacts as LiveData derived from repository streams, and passes edits
 * straight to the repositories. getContacts is built on getEvent, and each call to getEvent makes
 * a new mapped LiveData. The write methods return as soon as they have called the repository.
 */
package space.prireria.app.ui.event

import androidx.annotation.ColorRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import space.prireria.app.R
import space.prireria.app.models.Result
import space.prireria.data.models.Contact
import space.prireria.data.models.Event
import space.prireria.data.models.getById
import space.prireria.data.models.removeParticipants
import space.prireria.data.repositories.ContactsRepository
import space.prireria.data.repositories.EventsRepository

class EventDetailsViewModel(
  private val eventsRepository: EventsRepository,
  private val contactsRepository: ContactsRepository
) : ViewModel() {

  /**
   * On each allEvents emission, looks up eventId and emits what copyThis returns, or null if
   * getById finds no match.
   */
  fun getEvent(eventId: String): LiveData<Event?> =
      Transformations.map(
          eventsRepository.allEvents
      ) { it.getById(eventId)?.copyThis(eventId) }

  fun removeEvent(eventId: String) {
    eventsRepository.removeEvent(eventId)
  }

  /**
   * Matching is exact and case-sensitive, so "Annual" or any unknown type gets the
   * other-background colour.
   */
  @ColorRes
  fun getColor(eventType: String): Int = when (eventType) {
    "annual" -> R.color.calendar_event_year_background
    "once" -> R.color.calendar_event_once_background
    "month" -> R.color.calendar_event_month_background
    else -> R.color.calendar_event_other_background
  }

  /**
   * switchMap swaps the contact source whenever the event emits. A null event or an empty contact
   * list gives a fixed empty list, so the repository is never queried with no ids.
   */
  fun getContacts(eventId: String): LiveData<Collection<Contact>> =
      Transformations.switchMap(getEvent(eventId)) { event ->
        if (event?.contacts.isNullOrEmpty()) {
          MutableLiveData<Collection<Contact>>(emptyList())
        } else {
          contactsRepository.getContactsByIds(event?.contacts.orEmpty())
        }
      }

  fun removeContactFromEvent(contactId: String?, event: Event) {
    // A null contactId changes nothing and skips the update. Otherwise the event passed in is
    // changed in place before it is saved.
    if (contactId != null) {
      event.removeParticipants(contactId)
      eventsRepository.updateEvent(event)
    }
  }

  fun saveEvent(event: Event): Result<EventEditViewModel.FieldError> {
    // An empty id marks an event that is not stored yet, so it is created; any other id is
    // updated. The result is always success.
    if (event.id.isEmpty()) {
      eventsRepository.saveNewEvent(event)
    } else {
      eventsRepository.updateEvent(event)
    }

    return Result.success()
  }
}
