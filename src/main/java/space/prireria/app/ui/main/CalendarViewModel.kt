package space.prireria.app.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import space.prireria.data.extentions.toListItem
import space.prireria.data.models.EventListItem
import space.prireria.data.models.EventOriginType
import space.prireria.data.repositories.CalendarRepository
import space.prireria.data.repositories.EventsRepository
import space.prireria.data.repositories.SettingsRepository

class CalendarViewModel(
        private val eventRepository: EventsRepository,
        private val calendarRepository: CalendarRepository,
        private val userSettings: SettingsRepository
) : ViewModel() {

    /**
     * Each call builds a new result with its own sources, so callers should observe one returned
     * instance and not call this again on every refresh. Every emission holds the latest own events
     * together with the latest holidays.
     */
    fun getAllEvents(): LiveData<List<EventListItem>> =
            MediatorLiveData<List<EventListItem>>().apply {
                var ownEvents = listOf<EventListItem>()
                var holidays = listOf<EventListItem>()
                viewModelScope.launch {
                    addSource(eventRepository.getAllEvents()) {
                        ownEvents = it.map { event -> event.toListItem() }
                        postValue(ownEvents + holidays)
                    }
                    // The events source is attached before the settings lookup, so events can
                    // arrive while the holiday source is still being prepared.
                    val nationalHolidayTypeDetails = userSettings.getCalendarTypeDetails(EventOriginType.NATIONAL)
                    addSource(calendarRepository.getHolidaysLocalLive(nationalHolidayTypeDetails)) {
                        holidays = it
                        postValue(ownEvents + holidays)
                    }
                }
            }
}
