/*
 * Builds the main screen's event list by merging the user's own events with national holidays from
 * the local calendar store. searchEvents is the entry point. It cancels any load still running,
 * then starts one of two loads on the IO dispatcher: a six-month window of upcoming items, or a
 * search by query. Both loads post their list to eventList on the main thread, and eventsLiveData
 * exposes that list read-only. currentJob is the only shared state; it holds the latest load so
 * the next query can cancel it.
 */
package space.prireria.app.ui.main

import android.icu.util.Calendar
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import space.prireria.data.extentions.getDateCalendar as getListItemDateCalendar
import space.prireria.data.extentions.toListItem
import space.prireria.data.models.CalendarHoliday
import space.prireria.data.models.Event
import space.prireria.data.models.EventListItem
import space.prireria.data.models.EventListItemHolder
import space.prireria.data.models.EventOriginType
import space.prireria.data.models.getDateCalendar as getEventDateCalendar
import space.prireria.data.repositories.CalendarRepository
import space.prireria.data.repositories.EventsRepository
import space.prireria.data.repositories.SettingsRepository

class MainViewModel(private val eventsRepository: EventsRepository,
                    private val calendarRepository: CalendarRepository,
                    private val coroutineExceptionHandler: CoroutineExceptionHandler,
                    private val userSettings: SettingsRepository
) : ViewModel() {

    companion object {
        /**
         * Width in months of the upcoming window, and the number of copies made for each "month"
         * event.
         */
        const val GENERATE_NEXT_MONTHS = 6
    }

    private val eventList = MutableLiveData<List<EventListItem>>()
    val eventsLiveData: LiveData<List<EventListItem>>
        get() = eventList

    /**
     * Written by both loaders and read only by searchEvents, which uses it to cancel the previous
     * load.
     */
    private var currentJob: Job? = null

    private fun getAllEvents() {
        currentJob = viewModelScope.launch(Dispatchers.IO+coroutineExceptionHandler) {
            val calendarStart = Calendar.getInstance().time
            // The window runs from now to the same time six months ahead, e.g. from 10 March to 10
            // September.
            val calendarEnd = Calendar.getInstance().apply { add(Calendar.MONTH, GENERATE_NEXT_MONTHS) }.time
            val mutEventList = eventsRepository.getAllEventsSynchronizly()
            val eventHolderList = createNearestFromMyEvents(mutEventList, calendarStart, calendarEnd)
            val calendarType = userSettings.getCalendarTypeDetails(EventOriginType.NATIONAL)
            val calendarHolidaysList = calendarRepository.getHolidaysLocal(calendarType)
            val filterByDateHolidayList = calendarHolidaysList.filter {
                // A holiday that a user event already points to through dayId is skipped, so it
                // appears only once; this linear scan costs events times holidays.
                val isAlredyExist = (mutEventList.firstOrNull { _event -> _event.dayId == it.id } != null)
                // Both bounds are exclusive, so an item at exactly the start or end instant is
                // dropped.
                val isInWindow = it.getListItemDateCalendar().time.let { _date ->
                    _date.after(calendarStart) && _date.before(calendarEnd)
                }
                !isAlredyExist && isInWindow
            }
            // Holidays are appended after the user's items, and this code does not sort the
            // combined list.
            eventHolderList.addAll(filterByDateHolidayList)
            // Set on the main thread, where searchEvents cancels: a job cancelled by a newer query
            // is not resumed there, so its stale list is dropped.
            withContext(Dispatchers.Main) { eventList.value = eventHolderList }
        }
    }

    private fun getEventsByName(query: String) {
        currentJob = viewModelScope.launch(Dispatchers.IO+coroutineExceptionHandler) {
            val eventHolderList = arrayListOf<EventListItem>()
            // Case-insensitive substring match on the title only; search results are not limited
            // to the date window.
            val mutEventList = eventsRepository.getAllEventsSynchronizly().filter { it.title.contains(query, ignoreCase = true) }
            eventHolderList.addAll(mutEventList.map { it.toListItem() })
            val calendarType = userSettings.getCalendarTypeDetails(EventOriginType.NATIONAL)
            val calendarHolidaysList = calendarRepository.getHolidaysLocal(calendarType, query)
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            val filterByDateHolidayList = calendarHolidaysList.filter {
                val isAlredyExist = (mutEventList.firstOrNull { _event -> _event.dayId == it.id } != null)
                // Holidays in search results are limited to the current calendar year, while user
                // events are not filtered by date.
                val isCurrentYear = it.year == currentYear
                !isAlredyExist && isCurrentYear
            }
            eventHolderList.addAll(filterByDateHolidayList)
            withContext(Dispatchers.Main) { eventList.value = eventHolderList }
        }
    }

    fun searchEvents(text: String?) {
        // Cancelling an active job stops its main-thread update, so an older query cannot
        // overwrite a newer result.
        if (currentJob?.isActive==true) {
            currentJob?.cancel(CancellationException("typed new query for search"))
        }

        // Null or empty text shows the full window; whitespace such as " " is not empty and goes
        // to the search path.
        if (text?.isEmpty() != false) {
            getAllEvents()
            return
        }
        getEventsByName(text)
    }

    private fun createNearestFromMyEvents(myEvents: List<Event>, from: Date, to: Date): MutableList<EventListItem> {
        val holderList = arrayListOf<EventListItem>()
        myEvents.forEach { event ->
            if (event.type == "month") {
                for (i in 0 until GENERATE_NEXT_MONTHS) {
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.MONTH, i)
                    holderList.add(EventListItemHolder(event.id, event.title, event.description, event.placeName, "month", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, event.day))
                }
            } else if (event.type == "annual" && isAnnualInRange(from, to, event)) {
                holderList.add(event.toListItem())
            } else {
                // Other types use their own date, and an event with no date is dropped.
                event.getEventDateCalendar()?.time?.let {date ->
                    if (date.after(from) && date.before(to)) {
                        holderList.add(event.toListItem())
                    }
                }
            }
        }
        return holderList
    }

    /**
     * Builds this year's occurrence at the current time of day, then checks the next year's. With
     * the window 10 March to 10 September, 20 May passes on the first check. 5 January fails both:
     * this year's is before the start and next year's is after the end.
     */
    private fun isAnnualInRange(from: Date, to: Date, event: Event): Boolean {
        val calendar = Calendar.getInstance()
        // event.month is 1-based, while Calendar months are 0-based.
        calendar.set(Calendar.MONTH, event.month-1)
        calendar.set(Calendar.DAY_OF_MONTH, event.day)
        calendar.time.let { firstDateOfAnnual ->
            if (firstDateOfAnnual.after(from) && firstDateOfAnnual.before(to)) {
                return true
            }
            calendar.add(Calendar.YEAR, 1)
            return calendar.time.let {lastDateOfAnnual ->
                lastDateOfAnnual.after(from) && lastDateOfAnnual.before(to)
            }
        }
    }

    /**
     * Delegates to the repository; this class does not observe the result.
     */
    fun syncRemoteEvents() {
        eventsRepository.syncEventsRemote()
    }
}
