/*
 * Checks the contacts settings screen against a fake device address book. DeviceContacts is
 * installed on the application with two entries, and READ_CONTACTS is granted, before the account
 * reaches home. Sync now fills the stored contacts only when the device sync switch is on, and the
 * counters on the screen reflect the store. Remove all empties the counter, the repository and the
 * Contacts tab.
 */
package space.prireria.app.settings

import android.Manifest
import android.widget.CompoundButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import space.prireria.app.AppTest
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.app.account.back
import space.prireria.app.account.click
import space.prireria.app.account.home
import space.prireria.app.account.openFromProfile
import space.prireria.app.account.openTab
import space.prireria.app.account.settings
import space.prireria.app.account.text
import space.prireria.app.contacts.DeviceContacts
import space.prireria.app.contacts.listedContacts
import space.prireria.app.data.onWorker
import space.prireria.data.repositories.ContactsRepository

class ContactsSettingsTest : AppTest() {

    /** A device with two contacts, READ_CONTACTS granted, and [account] on the Contacts settings screen. */
    private fun settingsWithTwoDeviceContacts(account: String): AppHost {
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted before launch, so the screen reports it as granted and syncing
        // may read the device.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        DeviceContacts.install(app)
        DeviceContacts.add("Ann Lee", phones = listOf("+1 202 555 0101"))
        DeviceContacts.add("Bob Stone", emails = listOf("bob@example.com"))
        return home(account).apply { openFromProfile(R.id.profile_contacts_item, R.id.contactsSettingsFragment) }
    }

    @Test
    fun removeAllDeletesTheStoredContactsFromTheCountersAndTheContactsTab() {
        val host = settingsWithTwoDeviceContacts("remover@example.com")
        host.click(R.id.css_sync_device)
        host.click(R.id.css_sync_now)
        // With two device contacts the total becomes 2. It is polled because the sync does not
        // finish within the click.
        assertTrue(host.runUntil(30) { host.text(R.id.css_counter_total) == "2" })

        host.click(R.id.css_remove_all)
        assertTrue(host.runUntil(10) { host.text(R.id.css_counter_total) == "0" })
        // The repository itself is checked as well as the counter, reading it inside onWorker.
        assertEquals(0, onWorker { GlobalContext.get().get<ContactsRepository>().getAllContactsSynchronizly().size })
        host.back()
        host.openTab(R.id.contactsFragment)
        host.settle()
        assertEquals(emptyList<String>(), host.listedContacts())
    }

    @Test
    fun syncNowCountsTheDeviceContactsOnlyWithTheSyncSwitchOnWhichIsKept() {
        val host = settingsWithTwoDeviceContacts("contacts@example.com")
        assertEquals("Contacts permission: granted", host.text(R.id.css_permission_status))
        // The device sync switch starts off for a new account.
        assertFalse(host.activity.findViewById<CompoundButton>(R.id.css_sync_device).isChecked)

        // With the device sync switched off, syncing reads nothing from the device.
        host.click(R.id.css_sync_now)
        // A fixed wait is used instead of polling, because the expected total of 0 is also the
        // starting value and a poll would pass at once.
        host.settle(3000)
        assertEquals("0", host.text(R.id.css_counter_total))

        host.click(R.id.css_sync_device)
        // Turning the switch on writes isNeedSyncContacts at once.
        assertTrue(settings().isNeedSyncContacts())
        host.click(R.id.css_sync_now)
        assertTrue(host.runUntil(30) { host.text(R.id.css_counter_total) == "2" })
        // Neither synced contact is counted as hidden.
        assertEquals("0", host.text(R.id.css_contacts_hidden))
        host.back()
        host.openFromProfile(R.id.profile_contacts_item, R.id.contactsSettingsFragment)
        // After reopening, the switch is still on, read back from settings.
        assertTrue(host.activity.findViewById<CompoundButton>(R.id.css_sync_device).isChecked)
    }
}
