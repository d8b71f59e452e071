/*
 * Gathers what to show for one calendar date. It takes the local events for that date, adds
 * holidays for the date limited to the national calendar selections in settings, and posts the
 * merged list to LiveData. The work runs on the IO dispatcher inside viewModelScope, so it is
 * cancelled with the ViewModel.
 */
package space.prireria.app.ui.event

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import space.prireria.data.extentions.toListItems
import space.prireria.data.models.CalendarHoliday
import space.prireria.data.models.EventListItem
import space.prireria.data.models.EventOriginType
import space.prireria.data.models.filterByDate
import space.prireria.data.repositories.CalendarRepository
import space.prireria.data.repositories.EventsRepository
import space.prireria.data.repositories.SettingsRepository

import timber.log.Timber

class EventsByDateListViewModel(
  private val eventRepository: EventsRepository,
  private val calendarRepository: CalendarRepository,
  private val settingsRepository: SettingsRepository
) : ViewModel() {
  /**
   * Each call creates a new LiveData and starts a new load. The returned LiveData holds no value
   * until the posted list arrives.
   */
  fun getSortedEvents(day: Int, month: Int, year: Int): LiveData<List<EventListItem>> {
    val items = MutableLiveData<List<EventListItem>>()
    viewModelScope.launch(Dispatchers.IO) {
      val allEventsSynchronizly = eventRepository.getAllEventsSynchronizly()
      val allEventsByDate = allEventsSynchronizly.filterByDate(day, month, year)
      val calendarTypeDetails: Set<String> =
          settingsRepository.getCalendarTypeDetails(EventOriginType.NATIONAL)
      // Any exception while reading holidays is logged and treated as an empty list, so the local
      // events are still shown.
      val holidays = try {
        calendarRepository
            .getHolidaysLocal(day, month, year).filter { calendarTypeDetails.contains(it.country) }
      } catch (e: Exception) {
        Timber.e(e)
        listOf<CalendarHoliday>()
      }
      val combinedToShow = ArrayList<EventListItem>()
      combinedToShow.addAll(allEventsByDate.toListItems())
      // A holiday is only added when no local event already refers to it
      holidays.forEach {
        with(combinedToShow) {
          // For example, a holiday with id 5 is skipped if any event on this date has dayId 5.
          val alreadyExistsLocalEvent = allEventsByDate.any { localEvent -> localEvent.dayId == it.id }
          if (!alreadyExistsLocalEvent) {
            add(it)
          }
        }
      }
      // postValue is used because this runs off the main thread, where setValue would throw.
      items.postValue(combinedToShow)
    }
    return items
  }
}
