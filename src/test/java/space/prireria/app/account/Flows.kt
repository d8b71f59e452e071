package space.prireria.app.account

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.data.repositories.SettingsRepository
import java.time.Duration

/** The app's settings store, as the app's own code reaches it. */
fun settings(): SettingsRepository = GlobalContext.get().get()

/**
 * Launches the app and lets it sit on the sign-in screen until the holiday countries have been fetched (a user
 * takes a few seconds to sign in), then signs in and runs until the first screen after sign-in.
 */
fun AppHost.signIn(): AppHost {
    launch()
    idle(30) { settings().getCacheDateCalendarCountries() != 0L }
    assertTrue(runUntil(30) { destination == R.id.onBoardingFragment || destination == R.id.mainFragment })
    settle()
    return this
}

/** Runs the app without answering its system screens, until [condition] holds or [seconds] have passed. */
fun idle(seconds: Long, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

/** A new account on home: signed in once (onboarding left unanswered), then the app opened again. */
fun home(account: String): AppHost {
    val host = AppHost(account).signIn()
    if (host.destination == R.id.onBoardingFragment) {
        host.controller.pause().stop().destroy()
        host.launch()
        assertTrue(host.runUntil(30) { host.destination == R.id.mainFragment })
    }
    return host
}

/** Switches to the bottom bar's tab [id] (a destination id). */
fun AppHost.openTab(id: Int) {
    activity.findViewById<BottomNavigationView>(R.id.bottom_navigation_panel).selectedItemId = id
    assertTrue(runUntil(10) { destination == id })
}

/** Profile tab, then the row [item] of it; runs until [screen] shows. */
fun AppHost.openFromProfile(item: Int, screen: Int) {
    openTab(R.id.profileFragment)
    activity.findViewById<View>(item).performClick()
    assertTrue(runUntil(10) { destination == screen })
    settle()
}

fun AppHost.back() {
    activity.onBackPressedDispatcher.onBackPressed()
    settle()
}

fun AppHost.text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

fun AppHost.click(id: Int) {
    activity.findViewById<View>(id).performClick()
    settle()
}

/** The newest dialog still on screen. */
fun shownDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

/** Ticks the rows of the shown multi-choice dialog whose text is in [names], then presses its OK button. */
fun AppHost.pickInDialog(vararg names: String) {
    val dialog = shownDialog() as AlertDialog
    val list = find<ListView>(dialog.window!!.decorView)!!
    for (i in 0 until list.adapter.count) {
        if (list.adapter.getItem(i).toString() in names) list.performItemClick(list, i, list.adapter.getItemId(i))
    }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    settle()
}

/** Presses a button of the shown alert dialog. */
fun AppHost.answerDialog(which: Int) {
    (shownDialog() as AlertDialog).getButton(which).performClick()
    settle()
}

inline fun <reified T : View> find(view: View): T? = findOf(view, T::class.java)

fun <T : View> findOf(view: View, type: Class<T>): T? {
    if (type.isInstance(view)) return type.cast(view)
    if (view is ViewGroup) for (i in 0 until view.childCount) findOf(view.getChildAt(i), type)?.let { return it }
    return null
}

fun AppHost.pressNext() {
    activity.findViewById<Button>(R.id.obs_next).performClick()
    settle()
}
