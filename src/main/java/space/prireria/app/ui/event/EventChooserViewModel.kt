/*
 * Builds the list for an event chooser and attaches a contact to the event the user picks.
 * searchEvents is the entry point: it cancels any load still running, then starts an IO coroutine
 * that merges stored events with national holidays no stored event refers to. The coroutine
 * filters the merged list by title when there is a query and posts the result to eventList.
 * excludeContactId is state shared by the list builder and addContactToEvent, so it has to be set
 * before either is called.
 */
package space.prireria.app.ui.event

import android.icu.util.Calendar

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import space.prireria.data.extentions.isOwnEvent
import space.prireria.data.extentions.toListItems
import space.prireria.data.models.addParticipants
import space.prireria.data.models.Event
import space.prireria.data.models.EventListItem
import space.prireria.data.models.EventOriginType
import space.prireria.data.repositories.CalendarRepository
import space.prireria.data.repositories.EventsRepository
import space.prireria.data.repositories.SettingsRepository

class EventChooserViewModel(private val eventsRepository: EventsRepository,
                            private val calendarRepository: CalendarRepository,
                            private val coroutineExceptionHandler: CoroutineExceptionHandler,
                            private val userSettings: SettingsRepository) : ViewModel() {

    /**
     * Holds the most recently launched load so that the next search can cancel it; each launch
     * overwrites it.
     */
    private var currentJob: Job? = null
    /**
     * The contact being assigned; while it is null no exclusion filter applies and
     * addContactToEvent returns false.
     */
    var excludeContactId: String? = null

    val eventList = MutableLiveData<List<EventListItem>>()

    private fun getAllEvents() {
        currentJob = viewModelScope.launch(Dispatchers.IO + coroutineExceptionHandler) {
            val events = getAllEventsFromDb()
            eventList.postValue(events)
        }
    }

    suspend fun getAllEventsFromDb(): List<EventListItem> {
        val eventsRepositoryList: List<Event> = eventsRepository.getAllEventsSynchronizly()
        // With excludeContactId set, events already listing that contact are left out; a null
        // contacts list counts as not listing it.
        val personalEvents = excludeContactId?.let { id ->
            eventsRepositoryList.filter { !(it.contacts ?: emptyList()).contains(id) }
        } ?: eventsRepositoryList
        // Holidays are read with the calendar type details that the settings hold for the NATIONAL
        // origin.
        val nationalHolidays = calendarRepository.getHolidaysLocal(
            userSettings.getCalendarTypeDetails(EventOriginType.NATIONAL)
        )
        // Taken from the device calendar when called; holidays from any other year are dropped
        // below.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)

        // national holidays of the current year that no stored event refers to yet
        val calendarHolidays = nationalHolidays.filter { holiday ->
            eventsRepositoryList.find { event ->
                event.dayId == holiday.id
            } == null && holiday.year == currentYear
        }

        // Stored events come first, then holidays; for example, 3 kept events and 2 holidays give
        // a 5-item list in that order.
        return mutableListOf<EventListItem>().apply {
            addAll(personalEvents.toListItems())
            addAll(calendarHolidays)
        }
    }

    private fun getEventsByName(searchQuery: String) {
        currentJob = viewModelScope.launch(Dispatchers.IO + coroutineExceptionHandler) {
            val eventsShort = getAllEventsFromDb()
            // Case-insensitive substring match over the full merged list, so the query "new"
            // matches the title "New Year".
            val filteredEvents = eventsShort.filter {
                it.title.contains(searchQuery, true)
            }
            eventList.postValue(filteredEvents)
        }
    }

    fun addContactToEvent(event: EventListItem): Boolean {
        // An own event gets the contact added directly. Any other item becomes a draft event built
        // from its fields, gets the contact as a participant and is saved as a new event. The
        // Boolean is whatever the repository call returns.
        return excludeContactId?.let { id ->
            if (event.isOwnEvent()) {
                eventsRepository.addContactToEvent(id, event.id)
            } else {
                val draftEvent = eventsRepository.initDraft(
                    event.title,
                    event.id,
                    event.description,
                    event.year,
                    event.month,
                    event.day
                )
                draftEvent.addParticipants(id)
                eventsRepository.saveNewEvent(draftEvent)
            }
        } ?: false
    }

    fun searchEvents(searchText: String?){
        // A load that has not finished is cancelled before the new one starts, and the new job
        // then replaces it in currentJob.
        if (currentJob?.isActive == true) {
            currentJob?.cancel(CancellationException("typed new query for search"))
        }
        // Null or empty text loads the full list; any other text filters it by title.
        if (searchText.isNullOrEmpty()) {
            getAllEvents()
        } else {
            getEventsByName(searchText)
        }
    }
}
