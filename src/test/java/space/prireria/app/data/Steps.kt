package space.prireria.app.data

import android.app.Application
import android.app.Dialog
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.startup.AppInitializer
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.ProcessUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.app.ui.main.CalendarFragmentDirections
import space.prireria.data.repositories.CalendarRepository
import java.time.LocalDate

/**
 * What a device gives a freshly started app and Robolectric does not, run before the activity starts:
 * - the wall clock: Robolectric's starts in 1970, and android.icu's Calendar (home list, notification taps) reads it;
 * - a WorkManager of this application's own: WorkManager and the start-up initializer that makes it are
 *   process-wide singletons, and Robolectric keeps statics from test to test.
 */
internal fun freshProcess() {
    wallClock()
    val app = RuntimeEnvironment.getApplication()
    if (WorkManagerImpl.getInstance()?.applicationContext !== app) {
        forgetWorkManager()
        WorkManager.initialize(app, Configuration.Builder().build())
    }
}

/** Sets Robolectric's clock to the wall clock. */
internal fun wallClock() {
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
}

/** Lets the next test's application make its own WorkManager. */
internal fun forgetWorkManager() {
    listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
        AppInitializer::class.java to "sInstance").forEach { (owner, name) ->
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}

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

/**
 * Opens [date]'s list the way a tap on that day in the Calendar tab does (its global action). The tab itself cannot
 * start here: threetenabp's time-zone data (an AAR asset) is not in the resource package.
 */
internal fun openDay(host: AppHost, date: LocalDate) {
    host.activity.findNavController(R.id.nav_host_fragment)
        .navigate(CalendarFragmentDirections.actionGlobalEventsListFragment(date.dayOfMonth, date.monthValue, date.year))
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

/**
 * Robolectric leaves ApplicationInfo.processName empty, so WorkManager would take itself for outside the app's
 * process and run no work; on a device that process bears the package's name.
 */
@Implements(ProcessUtils::class)
class AppProcess {
    companion object {
        @JvmStatic
        @Implementation
        fun isDefaultProcess(context: Context, configuration: Configuration): Boolean =
            Application.getProcessName() == context.packageName
    }
}
