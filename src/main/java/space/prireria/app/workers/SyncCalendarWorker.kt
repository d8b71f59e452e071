/*
 * Refreshes the locally stored calendar languages, countries and national holidays from the remote
 * repository as a WorkManager coroutine job. doWork runs three steps in order on the IO
 * dispatcher: languages, then countries, a one second pause, and then holidays. Each step compares
 * the current time with a last-success timestamp kept in SettingsRepository and skips the fetch
 * while that timestamp is within its day window. A timestamp is written only after the fetched
 * data has been stored locally. startWork enqueues the job as unique one-time work.
 */
package space.prireria.app.workers

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import space.prireria.data.exceptions.RemoteConfigEmptyException
import space.prireria.data.models.CalendarCountry
import space.prireria.data.models.CalendarLanguage
import space.prireria.data.models.EventOriginType
import space.prireria.data.repositories.CalendarRepository
import space.prireria.data.repositories.SettingsRepository

import timber.log.Timber

/*
 * SyncCalendarWork
 *
 * Keeps the local lists of calendar languages, countries and national holidays up to date
 */
class SyncCalendarWorker(val context: Context, params: WorkerParameters) : CoroutineWorker(context, params), KoinComponent {

    /**
     * Koin resolves these lazily on first access, so Koin must be started before doWork runs.
     */
    private val userSettings: SettingsRepository by inject()
    private val calendarRepository: CalendarRepository by inject()
    private val baseCoroutineExceptionHandler: CoroutineExceptionHandler by inject()

    /*
     * Work to sync all holidays data, languages and countries.
     * The sync for languages and countries is done only once each SYNC_TIMEOUT_LANGUAGES or
     * SYNC_TIMEOUT_COUNTRIES days, respectively; holidays once each SYNC_TIMEOUT_HOLIDAYS days.
     * A RemoteConfigEmptyException makes the work retry.
     */
    override suspend fun doWork(): Result = coroutineScope {
        Timber.d("Sync started")
        try {
            withContext(Dispatchers.IO, block = {
                // The list of languages
                syncLanguages()

                // The list of countries
                syncCountries()

                delay(1000L)

                // Get holidays for actual year and two following
                syncNationalHolidays()
            })
            Timber.d("The end of sync")
            Result.success()
        } catch (e: RemoteConfigEmptyException) {
            // WorkManager reschedules using the exponential backoff set in startWork, which starts
            // at 10 seconds.
            Result.retry()
        }
    }

    internal suspend fun syncLanguages() = withContext(baseCoroutineExceptionHandler) {

        val lastSuccessSync: Long = userSettings.getCacheDateCalendarLanguages()
        val currentDate = java.util.Calendar.getInstance().timeInMillis
        val deltaTime = currentDate - lastSuccessSync
        // The window check is inclusive: with 7 days, 604,800,000 ms, a sync 6 days ago gives a
        // delta of 518,400,000 ms and is skipped, while one 8 days ago is fetched.
        val isUpToDate = deltaTime <= TimeUnit.DAYS.toMillis(SYNC_TIMEOUT_LANGUAGES)

        if (isUpToDate) {
            // The formatted date is used only in this log line.
            Timber.d("The languages are already in sync, last success date is ${timestampToLocaleString(lastSuccessSync)}")
            return@withContext
        }

        calendarRepository.languagesRemote().let { remoteLanguagesList ->
            if (!remoteLanguagesList.isNullOrEmpty()) {
                val calendarLanguageList: List<CalendarLanguage> = remoteLanguagesList.map {
                    CalendarLanguage(
                        it.code,
                        it.name,
                        it.nativeName
                    )
                }

                calendarRepository.setLanguagesLocal(calendarLanguageList)
                // The timestamp is saved after the local write, so if that write throws, the data
                // is not marked as fresh.
                userSettings.setCacheDateCalendarLanguages(currentDate)
            }
        }
    }

    private fun timestampToLocaleString(time: Long): String {
        // DateFormat.getInstance uses the default locale's short date and time style.
        return SimpleDateFormat.getInstance().format(Date(time))
    }

    internal suspend fun syncCountries() = withContext(baseCoroutineExceptionHandler) {

        val lastSuccessSync: Long = userSettings.getCacheDateCalendarCountries()
        val currentDate = java.util.Calendar.getInstance().timeInMillis
        val deltaTime = currentDate - lastSuccessSync
        val isUpToDate = deltaTime <= TimeUnit.DAYS.toMillis(SYNC_TIMEOUT_COUNTRIES)

        if (isUpToDate) {
            Timber.d("The countries are already in sync, last success date is ${timestampToLocaleString(lastSuccessSync)}")
            return@withContext
        }

        // Same rule as for languages: an empty or null list keeps the old data and timestamp.
        calendarRepository.countriesRemote().let { remoteCountriesList ->
            if (!remoteCountriesList.isNullOrEmpty()) {
                val calendarCountryList: List<CalendarCountry> = remoteCountriesList.map {
                    CalendarCountry(
                        it.uuid,
                        it.code,
                        it.name,
                        it.languages,
                        it.holidaysNumber
                    )
                }
                calendarRepository.setCountriesLocal(calendarCountryList)
                // Written last for the same reason as the languages timestamp.
                userSettings.setCacheDateCalendarCountries(currentDate)
            }
        }
    }

    internal suspend fun syncNationalHolidays() = withContext(baseCoroutineExceptionHandler) {

        // Failures for one country and year are logged and do not stop the others
        val countries: Set<String> = userSettings.getCalendarTypeDetails(EventOriginType.NATIONAL)
        // Timestamps are read and written per language, country and year, so each language has its
        // own freshness record.
        val currentLanguage: String = Locale.getDefault().language
        val currentDate = java.util.Calendar.getInstance().timeInMillis
        val currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)

        // For current year Y this covers Y, Y+1 and Y+2, so two selected countries mean up to six
        // remote fetches.
        for (yearOffset in 0..2) {
            val fetchedYear = currentYear + yearOffset
            countries.forEach { country ->
                val lastSuccessSync: Long =
                    userSettings.getCacheDateCalendarHolidays(currentLanguage, country, fetchedYear)
                val deltaTime = currentDate - lastSuccessSync
                val isUpToDate = deltaTime <= TimeUnit.DAYS.toMillis(SYNC_TIMEOUT_HOLIDAYS)

                Timber.d("Holidays for $country in $fetchedYear, lastSync is $lastSuccessSync, delta is $deltaTime")
                if (!isUpToDate) {
                    try {
                        syncNationalHolidayForCountry(country, currentLanguage, fetchedYear)
                        // The timestamp is set only when the fetch and save both succeed; after a
                        // caught exception this pair stays stale and is retried on the next run.
                        userSettings.setCacheDateCalendarHolidays(currentLanguage, country, fetchedYear, currentDate)
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
            }
        }
    }

    internal suspend fun syncNationalHolidayForCountry(country: String, language: String, year: Int) {
        // Whatever holidaysRemote returns is passed to setHolidaysLocal as is, with no empty check
        // as in the other steps.
        calendarRepository.holidaysRemote(country, language, year).also {
            calendarRepository.setHolidaysLocal(it)
        }
    }

    companion object {

        private const val SYNC_TIMEOUT_COUNTRIES: Long = 7L

        private const val SYNC_TIMEOUT_LANGUAGES: Long = 7L

        private const val SYNC_TIMEOUT_HOLIDAYS: Long = 3L

        /**
         * Initial delay in seconds, applied only when startWork is called with withDelay.
         */
        private const val DELAY: Long = 3L

        fun startWork(context: Context, withDelay: Boolean = false) {

            val constraints =
                Constraints.Builder().setRequiresBatteryNotLow(
                    false
                ).build()

            val oneTimeRequestBuilder = OneTimeWorkRequest.Builder(SyncCalendarWorker::class.java).setConstraints(constraints)

            if (withDelay) {
                oneTimeRequestBuilder.setInitialDelay(DELAY, TimeUnit.SECONDS)
            }

            // The 10,000 ms starting backoff applies each time doWork returns retry and grows
            // exponentially.
            val oneTimeRequest = oneTimeRequestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.MILLISECONDS).build()

            // The class's simple name is the unique work name, and REPLACE cancels any pending or
            // running job of that name before this request takes its place.
            WorkManager.getInstance(context).enqueueUniqueWork(
                SyncCalendarWorker::class.java.simpleName,
                ExistingWorkPolicy.REPLACE,
                oneTimeRequest
            )
        }
    }
}
