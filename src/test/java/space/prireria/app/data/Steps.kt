package space.prireria.app.data

import android.app.Dialog
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowDialog
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.app.account.back
import space.prireria.app.account.find
import space.prireria.app.account.openTab
import space.prireria.app.event.EventUi
import space.prireria.data.repositories.CalendarRepository
import java.time.LocalDate
import java.time.ZoneId
import java.util.GregorianCalendar

/** Profile tab → Calendar settings → the countries row: the picker a user chooses holiday countries in. */
internal fun openCountryPicker(host: AppHost): ListView {
    // The screen reads the countries the sync stored once, when it opens: a user opening it before the first sync
    // has ended gets an error on the row, and opens it again later.
    assertTrue("no countries stored", host.runUntil(30) { onWorker { countriesStored() } })
    if (host.destination == R.id.calendarSettingsFragment) host.back()
    host.openTab(R.id.profileFragment)
    host.activity.findViewById<View>(R.id.profile_calendar_item).performClick()
    assertTrue(host.runUntil(10) { host.destination == R.id.calendarSettingsFragment })
    host.settle(500)
    host.activity.findViewById<View>(R.id.ll_nh_countries).performClick()
    assertTrue("no country picker", host.runUntil(5) { pickerList() != null })
    return pickerList()!!
}

/** Opens [date]'s list as a user does: a tap on that day in the Calendar tab. */
internal fun openDay(host: AppHost, date: LocalDate) {
    host.openTab(R.id.calendarFragment)
    EventUi.dayCell(host, GregorianCalendar.from(date.atStartOfDay(ZoneId.systemDefault()))).performClick()
    assertTrue(host.runUntil(10) { host.destination == R.id.eventsListFragment })
}

private fun countriesStored() = GlobalContext.get().get<CalendarRepository>().getCountriesLocal().isNotEmpty()

/** The local database refuses the main thread, as on a device: [read] runs on another. */
internal fun <T> onWorker(read: () -> T): T {
    var result: Result<T>? = null
    Thread { result = runCatching(read) }.apply { start(); join() }
    return result!!.getOrThrow()
}

private fun pickerList(): ListView? {
    val dialog: Dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return null
    return find<ListView>(dialog.window!!.decorView)?.takeIf { it.adapter?.count ?: 0 > 0 }
}
