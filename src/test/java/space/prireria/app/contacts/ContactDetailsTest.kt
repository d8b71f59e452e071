/*
 * Seeds the device with contacts, lets the app sync them and opens one contact's details. It then
 * checks the intents that the call, SMS and mail buttons start, read from Robolectric's queue of
 * activities started on the application. The call button first asks for CALL_PHONE, so the tests
 * deliver the answer themselves, granting or denying it, before looking for a call. started drains
 * the queue on each call, so each check sees only what the last action started, and details
 * empties the queue before a test begins.
 */
package space.prireria.app.contacts

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import space.prireria.app.AppTest
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.app.account.click

/** A contact's details with its call, SMS and mail actions, and new events made from a contact. */
class ContactDetailsTest : AppTest() {
    /**
     * Bob has one number and an e-mail, Zoe has two numbers and no e-mail, so each test opens the
     * contact whose data decides the action under test.
     */
    private fun details(account: String, name: String): AppHost = homeWithDeviceContacts(account) {
        add("Bob Brown", phones = listOf("+12025550111"), emails = listOf("bob@example.com"))
        add("Zoe Adams", phones = listOf("+12025550100", "+12025550199"))
    }.apply {
        openContactsAndAnswerSync(true, "Bob Brown", "Zoe Adams")
        contactRow(name).performClick()
        assertTrue(runUntil(10) { destination == R.id.contactDetailsFragment })
        settle()
        // Drains what was started while opening the contact, so tests see only the intents their
        // own taps cause.
        started()
    }

    /** The activities the app started since the last look, leaving out the system's permission screen. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /** The system's answer to the CALL_PHONE request the app made. */
    private fun AppHost.answerCallPermission(allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        // Granting on the application before delivering the result means a check in the callback
        // sees CALL_PHONE as granted. A denial leaves it ungranted.
        if (allow) shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun detailsShowTheContactAndCallTextAndMailIt() {
        val host = details("details@example.com", "Bob Brown")
        assertTrue(host.visibleTexts().contains("Bob Brown"))

        host.click(R.id.b_action_call)
        // Nothing is started before the permission is answered, so the call waits on the request.
        assertEquals(emptyList<Intent>(), started())
        host.answerCallPermission(allow = true)
        host.settle(500)
        // The number goes into tel: unchanged, while sms: and mailto: encode + and @ as %2B and
        // %40.
        started().single().let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:+12025550111", it.dataString) }

        host.click(R.id.b_action_sms)
        started().single().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("sms:%2B12025550111", it.dataString) }
        host.click(R.id.b_action_mail)
        started().single().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:bob%40example.com", it.dataString) }
    }

    @Test
    fun deniedCallPermissionPlacesNoCall() {
        val host = details("denied@example.com", "Bob Brown")
        host.click(R.id.b_action_call)
        host.answerCallPermission(allow = false)
        // A denial shows Permission denied. The settle that follows gives any late call time to
        // start before the check that none did.
        assertTrue(host.runUntil(3) { host.visibleTexts().contains("Permission denied") })
        host.settle()
        assertEquals(emptyList<Intent>(), started())
    }

    @Test
    fun actionsFollowWhatTheContactHolds() {
        val host = details("several@example.com", "Zoe Adams")
        // No e-mail: no mail action; two numbers: SMS asks which one.
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.b_action_mail).visibility)
        // With two numbers, SMS opens a dialog to choose one instead of starting an intent, so
        // nothing is started yet.
        host.click(R.id.b_action_sms)
        assertEquals(emptyList<Intent>(), started())
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(host.visibleTexts().containsAll(listOf("Send SMS with", "+12025550100", "+12025550199")))
        val list: ListView = dialog.listView
        // The row is found by its text rather than a fixed index, so the order of the numbers in
        // the dialog does not matter.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == "+12025550199" }
        // The row's view, position and id are passed as a tap on that row would pass them.
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        host.settle(500)
        assertEquals("sms:%2B12025550199", started().single().dataString)
    }

    @Test
    fun createEventFromAContactOpensTheEditorWithThatParticipant() {
        val host = homeWithDeviceContacts("create@example.com") {
            add("Bob Brown", phones = listOf("+12025550111"))
            add("Zoe Adams", phones = listOf("+12025550100"))
        }
        host.openContactsAndAnswerSync(true, "Bob Brown", "Zoe Adams")
        // The event is made from Bob's row menu, so the editor must show Bob and must not show
        // Zoe.
        host.rowAction("Bob Brown", R.id.menu_create_event)
        assertTrue(host.runUntil(10) { host.destination == R.id.eventEditFragment })
        assertTrue(host.runUntil(10) { host.visibleTexts().contains("Bob Brown") })
        assertTrue(!host.visibleTexts().contains("Zoe Adams"))
    }
}
