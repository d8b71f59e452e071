/*
 * Supplies the contact details screen with a contact and with the events that list that contact.
 * It filters the repository's full event list in a coroutine and posts the result to one LiveData,
 * which every call returns.
 */
package space.prireria.app.ui.contacts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import space.prireria.data.extentions.toListItem
import space.prireria.data.models.Contact
import space.prireria.data.models.EventListItem
import space.prireria.data.repositories.ContactsRepository
import space.prireria.data.repositories.EventsRepository

class ContactDetailsViewModel(
  private val contactsRepository: ContactsRepository,
  private val eventsRepository: EventsRepository
) : ViewModel() {
  private val eventsLiveData = MutableLiveData<List<EventListItem>>()

  fun getContact(contactId: String): LiveData<Contact?> = contactsRepository.getContactById(contactId)

  fun getEventsForContact(contactId: String): MutableLiveData<List<EventListItem>> {
    GlobalScope.launch {
      // Only the current value is read, so when the repository LiveData holds nothing yet, an
      // empty list is posted.
      val events = eventsRepository.getAllEvents().value ?: emptyList()
      val contactEvents = events.filter {
        it.contacts?.contains(contactId) == true
      }.map { it.toListItem() }

      eventsLiveData.postValue(contactEvents)
    }

    return eventsLiveData
  }
}
