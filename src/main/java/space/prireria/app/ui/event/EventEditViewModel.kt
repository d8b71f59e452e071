/*
 * Holds one event draft for an edit screen and exposes its fields as properties. It can also
 * validate and save the draft, and it keeps two LiveData lists: contacts already on the event and
 * contacts not yet on it. The draft comes from the events repository through one of the initDraft
 * overloads or bindDraft, and one of these must run before any other member, because event is
 * lateinit. Reading either contact property starts a background refresh. Adding or removing a
 * participant refreshes only the lists that currently have observers.
 */
package space.prireria.app.ui.event

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.android.libraries.places.api.model.Place

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import space.prireria.app.models.Result
import space.prireria.data.models.Contact
import space.prireria.data.models.Event
import space.prireria.data.models.EventListItem
import space.prireria.data.models.addParticipants
import space.prireria.data.models.dateCalendar
import space.prireria.data.models.removeParticipants
import space.prireria.data.models.time
import space.prireria.data.repositories.ContactsRepository
import space.prireria.data.repositories.EventsRepository

class EventEditViewModel(
        private val eventsRepository: EventsRepository,
        private val contactsRepository: ContactsRepository
) : ViewModel() {

    private lateinit var event: Event

    fun initDraft(eventId: String?) {
        event = eventsRepository.initDraft(eventId)
    }

    fun initDraft(shortEvent: EventListItem) {
        event = eventsRepository.initDraft(shortEvent.title, shortEvent.id, shortEvent.description, shortEvent.year, shortEvent.month, shortEvent.day)
    }

    fun bindDraft() {
        event = eventsRepository.getDraftEvent()
    }

    var title : String
        get() = event.title
        set(value) { event.title = value }

    var description : String?
        get() = event.description
        set(value) { event.description = if (value.isNullOrBlank()) null else value }

    val place : String?
        get() = event.placeName

    // month comes in zero-based, the event stores it one-based
    fun setDate(year: Int, month: Int, dayOfMonth: Int) {
        event.setDate(year, month + 1, dayOfMonth)
    }

    val date: Calendar?
        get() = event.dateCalendar

    fun setTime(hours: Int, minutes: Int) {
        event.setTime(hours.toLong(), minutes.toLong())
    }

    // falls back to 0:00 when the time is missing or malformed
    fun getTimePair() : Pair<Int, Int> {
        try {
            // For "09:30", split gives ["09","30"] and the result is Pair(9, 30). A null time
            // throws at !!, and a string without ":" fails at times[1]; both fall through to
            // Pair(0,0).
            val times = time!!.split(":")
            return Pair(times[0].toInt(), times[1].toInt())
        }catch (ex: Exception){}
        return Pair(0,0)
    }

    val time : String?
        get() = event.time

    fun savePlace(place: Place) {
        event.setLocation(place.name, place.id, place.latLng?.longitude, place.latLng?.latitude)
    }

    enum class FieldError {
        EMPTY_TITLE,
        EMPTY_DATE
    }

    fun saveEvent() : Result<FieldError> {
        if(event.title.isBlank()) return Result.failure(FieldError.EMPTY_TITLE)
        if(event.dateCalendar == null) return Result.failure(FieldError.EMPTY_DATE)
        // An empty id means the draft was never stored, so it is inserted; a false return gives a
        // failure with no field error. For an existing id, the return of updateEvent is not
        // checked.
        if(event.id.isEmpty()) {
            if(!eventsRepository.saveNewEvent(event)) return Result.failure()
        } else {
            eventsRepository.updateEvent(event)
        }
        return Result.success()
    }

    var type : String
        get() = event.type
        set(value) { event.type = value }

    var reminder : String?
        get() = event.beforehandNotification
        set(value) { event.beforehandNotification = value }

    private val contactsData = MutableLiveData<Collection<Contact>>()
    /**
     * Each read launches a refresh, so observers get the new list only after the background post
     * arrives.
     */
    val contacts : LiveData<Collection<Contact>>
        get() {
            updateContactsListAsync();return contactsData
        }

    private fun updateContactsListAsync() {
        val eventContacts = event.contacts
        // A non-null but empty participant list launches nothing, so contactsData keeps whatever
        // it last held.
        if(eventContacts!=null && eventContacts.isEmpty()) return
        GlobalScope.launch(Dispatchers.IO) {
            // This reads the repository's current value once; it is null if contacts have not been
            // loaded yet.
            val allContacts = contactsRepository.allContacts.value
            // Ids that have no entry in allContacts are dropped by mapNotNull. For example,
            // participants ["a","b"] with only "a" known yields just contact a, and a null
            // participant list yields an empty list.
            contactsData.postValue(event.contacts?.mapNotNull { allContacts?.get(it) } ?: emptyList())
        }
    }

    private val freeContactsData = MutableLiveData<Collection<Contact>>()

    val notAddedContacts : LiveData<Collection<Contact>>
        get() {
            updateNotAddedContactsAsync()
            return freeContactsData
        }

    private fun updateNotAddedContactsAsync() {
        GlobalScope.launch(Dispatchers.IO) {
            val all = contactsRepository.allContacts.value
            if(all!=null && all.isNotEmpty()){
                val free = LinkedHashMap<String,Contact>()
                // LinkedHashMap keeps the order of the repository map. A null participant list
                // makes every contact free.
                all.forEach { if(event.contacts?.contains(it.key)!=true) free[it.key] = it.value }
                freeContactsData.postValue(free.values)
            }else{
                // With a null or empty contact map, this posts an empty collection.
                freeContactsData.postValue(all?.values ?: emptyList())
            }
        }
    }

    private fun updateContactLists() {
        // Lists with no observers are skipped; they refresh on the next read of their property.
        if(contactsData.hasObservers()) updateContactsListAsync()
        if(freeContactsData.hasObservers()) updateNotAddedContactsAsync()
    }

    fun addContactToEvent(contact: Contact) {
        addContactToEvent(contact.id)
    }

    fun addContactToEvent(contactId: String?) {
        // A null id is ignored and neither list is refreshed.
        contactId?.let {
            this.event.addParticipants(it)
            updateContactLists()
        }
    }

    fun removeContactFromEvent(contact: Contact) {
        removeContactFromEvent(contact.id)
    }

    fun removeContactFromEvent(contactId: String?) {
        contactId?.let {
            this.event.removeParticipants(it)
            updateContactLists()
        }
    }
}
