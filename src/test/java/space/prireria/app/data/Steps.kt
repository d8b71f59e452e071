package space.prireria.app.data

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowDialog
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.app.event.EventUi
import space.prireria.data.repositories.CalendarRepository
import java.time.LocalDate
import java.time.ZoneId
import java.util.GregorianCalendar

/** Signs [account] in (a new account lands on onboarding), then opens the app again: it lands on home. */
internal fun homeOf(account: String): AppHost {
    val host = AppHost(account).launch()
    assertTrue(host.runUntil(30) { host.destination == R.id.onBoardingFragment })
    host.controller.pause().stop().destroy()
    host.launch()
    assertTrue(host.runUntil(30) { host.destination == R.id.mainFragment })
    return host
}

/** Profile tab → Calendar settings → the countries row: the picker a user chooses holiday countries in. */
internal fun openCountryPicker(host: AppHost): ListView {
    // The screen reads the countries the sync stored once, when it opens: a user opening it before the first sync
    // has ended gets an error on the row, and opens it again later.
    assertTrue("no countries stored", host.runUntil(30) { onWorker { countriesStored() } })
    if (host.destination == R.id.calendarSettingsFragment) goBack(host)
    openTab(host, R.id.profileFragment)
    host.activity.findViewById<View>(R.id.profile_calendar_item).performClick()
    assertTrue(host.runUntil(10) { host.destination == R.id.calendarSettingsFragment })
    host.settle(500)
    host.activity.findViewById<View>(R.id.ll_nh_countries).performClick()
    assertTrue("no country picker", host.runUntil(5) { pickerList() != null })
    return pickerList()!!
}

/** Leaves the screen the way the toolbar's back arrow or the system's back does. */
internal fun goBack(host: AppHost) {
    host.activity.onBackPressed()
    host.settle(500)
}

/** Switches to the bottom bar's [tab] (a destination id). */
internal fun openTab(host: AppHost, tab: Int) {
    host.activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_panel).selectedItemId = tab
    assertTrue(host.runUntil(10) { host.destination == tab })
}

/** Opens [date]'s list as a user does: a tap on that day in the Calendar tab. */
internal fun openDay(host: AppHost, date: LocalDate) {
    openTab(host, R.id.calendarFragment)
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

/** Checks the countries named [names] in the open picker and confirms. */
internal fun pickCountries(host: AppHost, vararg names: String) {
    val list = pickerList()!!
    names.forEach { name ->
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == name }
        list.performItemClick(list.getChildAt(position), position, position.toLong())
    }
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    host.settle(500)
}

private fun pickerList(): ListView? {
    val dialog: Dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return null
    return findList(dialog.window!!.decorView)?.takeIf { it.adapter?.count ?: 0 > 0 }
}

private fun findList(view: View): ListView? = when (view) {
    is ListView -> view
    is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findList(view.getChildAt(it)) }.firstOrNull()
    else -> null
}
