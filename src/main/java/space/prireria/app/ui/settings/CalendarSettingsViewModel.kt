/*
 * Reads and writes per-type calendar settings through the settings repository, and loads the
 * locally stored country list for display. Saving countries is gated by subscription state:
 * without an active subscription, fewer than two countries may be stored. An allowed save also
 * starts a calendar sync. A refused save passes a SubscriptionNeededException to the injected
 * exception handler rather than throwing it.
 */
package space.prireria.app.ui.settings

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import space.prireria.app.models.Result
import space.prireria.app.workers.SyncCalendarWorker
import space.prireria.data.exceptions.SubscriptionNeededException
import space.prireria.data.models.CalendarCountry
import space.prireria.data.models.EventOriginType
import space.prireria.data.repositories.AccountRepository
import space.prireria.data.repositories.CalendarRepository
import space.prireria.data.repositories.SettingsRepository

class CalendarSettingsViewModel(private val settingsRepository : SettingsRepository,
                                private val calendarRepository: CalendarRepository,
                                private val coroutineExceptionHandler: CoroutineExceptionHandler,
  private val application: Application, private val accountRepository: AccountRepository) : ViewModel() {

  fun saveCalendarType(type: EventOriginType, isEnabled: Boolean) {
    this.settingsRepository.setCalendarTypeAvailability(type, isEnabled)
  }

  fun getCalendarType(type: EventOriginType) : Boolean {
    return this.settingsRepository.getCalendarTypeAvailability(type)
  }

  fun saveCountries(type: EventOriginType, sources: Set<String>?) {
    // A null set counts as zero countries, so clearing the selection is always allowed. For
    // example, one country passes without a subscription, but two do not.
    val countrySize = sources?.size ?: 0
    if(accountRepository.isSubscriptionActive() || countrySize < 2) {
      this.settingsRepository.setCalendarTypeDetails(type, sources)
      // A sync is started on every allowed save, including one that empties the selection.
      SyncCalendarWorker.startWork(application, false)
    } else
    coroutineExceptionHandler.handleException(GlobalScope.coroutineContext, SubscriptionNeededException("New event not created, free limit is used"))
  }

  fun getCountries(type: EventOriginType) : Set<String> {
    return this.settingsRepository.getCalendarTypeDetails(type)
  }

  /**
   * Each read of this property builds a new LiveData and starts a new load on the Default
   * dispatcher. The value is posted once, wrapped as a success. A thrown exception goes to the
   * exception handler, so the LiveData then never receives a value.
   */
  val countryList: LiveData<Result<List<CalendarCountry>>> get() {
    val result = MutableLiveData<Result<List<CalendarCountry>>>()
    viewModelScope.launch(Dispatchers.Default + coroutineExceptionHandler){
      val countries = calendarRepository.getCountriesLocal()
      result.postValue(Result.success(countries))
    }

    return result
  }


}
