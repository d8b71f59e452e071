package space.prireria.app.contacts

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.app.account.find
import space.prireria.app.account.home
import space.prireria.app.account.openTab

/** Steps a user takes on the way to the contacts screens, shared by the contacts tests. */

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * A device holding the contacts [fill] adds, READ_CONTACTS granted, and an account signed in once and back on the
 * home list (a returning user).
 */
fun homeWithDeviceContacts(account: String, fill: DeviceContacts.Companion.() -> Unit): AppHost {
    DeviceContacts.install(app)
    DeviceContacts.fill()
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    return home(account)
}

/** Opens the Contacts tab, answers its sync question with [yes] and, on yes, waits for [expected] to be listed. */
fun AppHost.openContactsAndAnswerSync(yes: Boolean, vararg expected: String) {
    openTab(R.id.contactsFragment)
    assertTrue(runUntil(10) { visibleTexts().contains("Do you want to sync the contacts from your device?") })
    (ShadowDialog.getLatestDialog() as AlertDialog)
        .getButton(if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
    assertTrue("listed: ${visibleTexts()}", runUntil(30) { visibleTexts().containsAll(expected.toList()) })
}

/** The contact names the visible list shows, in order. */
fun AppHost.listedContacts(): List<String> {
    val list = activity.findViewById<RecyclerView>(R.id.contacts_list)
    return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.ci_title)?.text?.toString() }
}

fun AppHost.contactRow(name: String): View {
    val list = activity.findViewById<RecyclerView>(R.id.contacts_list)
    return (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.ci_title)?.text?.toString() == name }
}

/** Taps the row's action icon, then (on the Contacts tab) [menuItem] in the menu it opens. */
fun AppHost.rowAction(name: String, menuItem: Int? = null) {
    contactRow(name).findViewById<View>(R.id.ci_action_icon_container).performClick()
    if (menuItem != null) {
        settle(300)
        // The row menu is a drop-down list in a popup window: tap the item with that id.
        val list = find<ListView>(shadowOf(app).latestPopupWindow.contentView)!!
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == menuItem }
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
    }
    settle()
}

/** Profile tab, then its Contacts settings item. */
fun AppHost.openContactsSettings() {
    openTab(R.id.profileFragment)
    activity.findViewById<View>(R.id.profile_contacts_item).performClick()
    assertTrue(runUntil(10) { destination == R.id.contactsSettingsFragment })
    settle()
}
