/*
 * Drives holiday countries through Calendar settings. It checks that the holidays the sync stores
 * appear on the home tab and on their day's list, reading stored rows through the repository on a
 * worker thread. Choosing a country makes the app fetch that country's holidays, so every check
 * polls. The last test empties the API key and expects the unique calendar work to be put back for
 * retry with nothing stored.
 */
package space.prireria.app.data

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import space.prireria.app.AppTest
import space.prireria.app.R
import space.prireria.app.account.back
import space.prireria.app.account.home
import space.prireria.app.account.openTab
import space.prireria.app.account.pickInDialog
import space.prireria.data.repositories.CalendarRepository
import java.time.LocalDate
import java.time.MonthDay

/**
 * Holidays: the sync worker fetches the chosen country's holidays from the local Calendarific stand-in into Room,
 * and the home list and the day list read them back.
 */
class HolidaySyncTest : AppTest() {

    @Test
    fun chosenCountrysHolidaysShowOnHomeAndOnTheirDay() {
        val host = home("holidays@example.com")
        openCountryPicker(host)
        host.pickInDialog("Germany")
        // Back leaves Calendar settings before the home tab is opened.
        host.back()
        host.openTab(R.id.mainFragment)
        // Only dates strictly after today count. A today between Labour Day and Day of German
        // Unity yields Day of German Unity, and a today after Christmas wraps to next year's New
        // Year's Day.
        val (date, title) = nextGermanHoliday()
        assertTrue("home lists $title", host.runUntil(30) { title in host.visibleTexts() })

        openDay(host, date)
        assertTrue("the day's list shows $title", host.runUntil(10) { title in host.visibleTexts() })
    }

    @Test
    fun dayListShowsOnlyTheChosenCountrysHolidays() {
        val host = home("switch@example.com")
        openCountryPicker(host)
        host.pickInDialog("United States")
        assertTrue(host.runUntil(30) { storedHolidays("US").isNotEmpty() })

        // Germany in place of the United States: the US rows stay stored but are no longer listed.
        openCountryPicker(host)
        host.pickInDialog("United States", "Germany")
        assertTrue(host.runUntil(30) { storedHolidays("DE").isNotEmpty() })
        host.back()
        // Next year's first day is New Year's Day in both countries, so stored US and German rows
        // share that title there.
        openDay(host, LocalDate.now().plusYears(1).withDayOfYear(1))
        assertTrue(host.runUntil(10) { "New Year's Day" in host.visibleTexts() })
        // The extra settle lets any late second row appear before counting. A count of 1 shows the
        // US row is filtered out.
        host.settle(1000)
        assertEquals(1, host.visibleTexts().count { it == "New Year's Day" })
    }

    @Test
    fun emptyApiKeyMakesTheSyncRetryAndStoresNothing() {
        // Set before home(), so the work started at sign-in reads the empty key. The finally block
        // restores it, since system properties outlive the test in the JVM.
        System.setProperty(API_KEY, "")
        try {
            val host = home("nokey@example.com")
            val work = WorkManager.getInstance(host.activity)
            assertTrue("the sync is set to retry", host.runUntil(30) {
                // ENQUEUED with a run attempt above zero means the worker ran and was scheduled
                // again, rather than finishing.
                work.getWorkInfosForUniqueWork("SyncCalendarWorker").get()
                    .any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 }
            })
            assertEquals(0, onWorker { GlobalContext.get().get<CalendarRepository>().getCountriesLocal().size })
        } finally {
            System.setProperty(API_KEY, "local-run")
        }
    }

    private fun storedHolidays(country: String) =
        onWorker { GlobalContext.get().get<CalendarRepository>().getHolidaysLocal(setOf(country)) }

    /** The stand-in's German holidays (stubs/calendarific/data.json): one falls in every six months. */
    private fun nextGermanHoliday(): Pair<LocalDate, String> {
        val today = LocalDate.now()
        // Checking this year and next always leaves a holiday after today, even after Christmas.
        return (0L..1L).flatMap { years ->
            listOf(
                MonthDay.of(1, 1) to "New Year's Day", MonthDay.of(5, 1) to "Labour Day",
                MonthDay.of(10, 3) to "Day of German Unity", MonthDay.of(12, 25) to "Christmas Day"
            ).map { (day, title) -> day.atYear(today.year + years.toInt()) to title }
        }.first { it.first.isAfter(today) }
    }

    companion object {
        /**
         * System property name the test overrides to empty the key.
         */
        private const val API_KEY = "remoteconfig.calendarific_api_key"
    }
}
