/*
 * Checks how device contacts become stored contacts. Each test fills DeviceContacts, signs in with
 * READ_CONTACTS granted and answers the sync question on the Contacts tab. It then reads the
 * outcome from the list, the contact details screen or the counters on Contacts settings. The
 * cases covered are contacts with no phone or e-mail, messenger links taken from raw contacts'
 * account types, a second sync that merges device edits into a hidden contact, and a declined
 * sync.
 */
package space.prireria.app.contacts

import android.content.pm.PackageInfo
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import space.prireria.app.AppTest
import space.prireria.app.AppHost
import space.prireria.app.R

/** Device contacts synced into the stored contacts, and their messenger links. */
class ContactsSyncTest : AppTest() {
    @Test
    fun agreeingOnTheContactsTabSyncsDeviceContactsSortedByName() {
        val host = homeWithDeviceContacts("sync@example.com") {
            add("Zoe Adams", phones = listOf("+1 202 555 0100"))
            add("Bob Brown", emails = listOf("bob@example.com"))
            // "Pizza Place" has neither phone nor e-mail, so only two names are expected.
            add("Pizza Place")
        }
        host.openContactsAndAnswerSync(true, "Bob Brown", "Zoe Adams")
        host.settle()
        // Contacts with no way to reach them are left out.
        assertEquals(listOf("Bob Brown", "Zoe Adams"), host.listedContacts())
    }

    @Test
    fun messengerAccountsOnTheDeviceBecomeLinksOnTheContact() {
        // The WhatsApp package is installed on the shadow package manager. Bob and Ann each get a
        // raw contact of that account type and Zoe gets none, so only their rows should show the
        // icon.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        val host = homeWithDeviceContacts("links@example.com") {
            add("Bob Brown", phones = listOf("+1 202 555 0111"), apps = listOf("com.whatsapp"))
            add("Ann Bright", phones = listOf("+1 202 555 0122"), apps = listOf("com.whatsapp"))
            add("Zoe Adams", phones = listOf("+1 202 555 0100"))
        }
        host.openContactsAndAnswerSync(true, "Ann Bright", "Bob Brown", "Zoe Adams")
        // openContactsAndAnswerSync waits only for names, so the icons are polled separately.
        assertTrue(host.runUntil(20) {
            listOf("Ann Bright", "Bob Brown").all { host.contactRow(it).findViewById<View>(R.id.iv_whatsapp).visibility == View.VISIBLE }
        })
        assertEquals(View.GONE, host.contactRow("Zoe Adams").findViewById<View>(R.id.iv_whatsapp).visibility)

        host.contactRow("Bob Brown").performClick()
        assertTrue(host.runUntil(10) { host.destination == R.id.contactDetailsFragment })
        host.settle()
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.rl_whatsapp_message).visibility)
        // No Telegram account type was added, so only the WhatsApp action shows in Bob's details.
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.rl_telegram_message).visibility)
    }

    @Test
    fun syncingAgainMergesIntoStoredContactsAndKeepsThemHidden() {
        val host = homeWithDeviceContacts("resync@example.com") {
            add("Bob Brown", phones = listOf("+1 202 555 0111"))
            add("Zoe Adams", phones = listOf("+1 202 555 0100"))
        }
        host.openContactsAndAnswerSync(true, "Bob Brown", "Zoe Adams")
        host.rowAction("Bob Brown", R.id.menu_hide_contact)
        assertTrue(host.runUntil(10) { host.listedContacts() == listOf("Zoe Adams") })

        // The device gains a contact and Bob an e-mail; the user syncs again from Contacts settings.
        DeviceContacts.add("Carl Cole", phones = listOf("+1 202 555 0122"))
        // addEmail also moves Bob's last-updated timestamp forward.
        DeviceContacts.addEmail("Bob Brown", "bob@example.com")
        host.openContactsSettings()
        host.activity.findViewById<Button>(R.id.css_sync_now).performClick()
        // The total reaches 3 (Bob, Zoe and the new Carl), and the hidden count stays 1: the merge
        // updated Bob without unhiding him.
        assertTrue(host.runUntil(60) { host.text(R.id.css_counter_total) == "3" })
        assertEquals("1", host.text(R.id.css_contacts_hidden))

        host.activity.findViewById<Button>(R.id.css_contacts_hidden_title).performClick()
        assertTrue(host.runUntil(10) { host.listedContacts() == listOf("Bob Brown") })
        host.contactRow("Bob Brown").performClick()
        assertTrue(host.runUntil(10) { host.destination == R.id.contactDetailsFragment })
        host.settle()
        // The mail action proves the new e-mail reached the stored, hidden Bob.
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.b_action_mail).visibility)
    }

    @Test
    fun declinedSyncReadsNothingFromTheDevice() {
        val host = homeWithDeviceContacts("decline@example.com") {
            add("Bob Brown", phones = listOf("+1 202 555 0111"))
        }
        host.openContactsAndAnswerSync(false)
        host.openContactsSettings()
        // Answering no leaves device sync switched off in settings.
        assertFalse(host.activity.findViewById<Switch>(R.id.css_sync_device).isChecked)
        host.activity.findViewById<Button>(R.id.css_sync_now).performClick()
        // A fixed wait is used here, since polling for "0" could pass before any sync had run.
        host.settle(3000)
        assertEquals("0", host.text(R.id.css_counter_total))
    }

    private fun AppHost.text(id: Int) = activity.findViewById<TextView>(id).text.toString()
}
