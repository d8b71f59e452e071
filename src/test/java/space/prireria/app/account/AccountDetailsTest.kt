/*
 * Drives the account details screen, reached through the Profile tab of a fresh account on home,
 * the way a user would: it types into fields, presses the toolbar's save item and taps the link
 * buttons with touch events. Each test checks what the screen shows and also what FirebaseAuth's
 * current user holds afterwards, because an edit on the screen has to reach the signed-in account.
 * Each helper settles the app after acting, so later reads see the updated views. lastStarted
 * drains Robolectric's queue of started activities, so each call sees only what was started since
 * the previous call.
 */
package space.prireria.app.account

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import space.prireria.app.AppTest
import space.prireria.app.AppHost
import space.prireria.app.R

/** Account details: the display name, the e-mail address and the linked Google and Facebook accounts. */
class AccountDetailsTest : AppTest() {

    /**
     * The text is set straight on the field, not typed key by key. The 500 ms settle gives the app
     * time to react before the next step reads the screen.
     */
    private fun AppHost.type(id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
        settle(500)
    }

    private fun AppHost.save() {
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // Fails if the screen has not offered saving yet, before the item's action is run as a
        // toolbar tap would run it.
        assertTrue(menu.findItem(R.id.action_save).isVisible)
        menu.performIdentifierAction(R.id.action_save, 0)
    }

    /** The class of the screen the app started last. */
    private fun AppHost.lastStarted() = generateSequence { shadowOf(activity).nextStartedActivity }.lastOrNull()?.component?.className

    /** A finger's tap on the middle of [view], given to the window as the screen gives it. */
    private fun AppHost.tap(view: View) {
        // Activity.dispatchTouchEvent takes window coordinates, so the tap goes through the
        // window's own hit testing. For example, a 200 by 48 button at (40, 300) is hit at (140,
        // 324).
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        // Both events share one timestamp, so they read as an instant tap rather than a press held
        // down.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, it, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        }
        settle(500)
    }

    @Test
    fun googleAndFacebookAreLinkedThroughTheirSignInScreensAndGoogleIsUnlinked() {
        val host = home("dan@example.com")
        host.openFromProfile(R.id.profile_account_item, R.id.accountDetailsFragment)
        // Drains the activities started so far, so the next call sees only the one the Google
        // button starts.
        host.lastStarted()

        host.tap(host.activity.findViewById(R.id.b_google_linking))
        assertEquals(SignInHubActivity::class.java.name, host.lastStarted())
        // The linked account's address in the name row and the button's change to Unlink show that
        // the sign-in result came back to the screen.
        assertTrue(host.runUntil(10) { host.text(R.id.tv_google_name) == "dan@example.com" && host.text(R.id.b_google_linking) == "Unlink" })
        host.tap(host.activity.findViewById(R.id.b_facebook_linking))
        assertEquals(FacebookActivity::class.java.name, host.lastStarted())
        assertTrue(host.runUntil(10) { host.text(R.id.tv_facebook_name) == "dan@example.com" })

        host.tap(host.activity.findViewById(R.id.b_google_linking))
        assertTrue(host.runUntil(10) { host.text(R.id.tv_google_name) == "" && host.text(R.id.b_google_linking) == "Link" })
        // drop(2) skips the two provider entries the user has before any linking, so only linked
        // accounts remain. After Google is unlinked, only Facebook is left.
        assertEquals(listOf("facebook.com"), FirebaseAuth.getInstance().currentUser!!.providerData.drop(2).map { it.providerId })
    }

    /** Facebook's session ends (its SDK clears the token) on the account screen opened a second time: unlinked once. */
    @Test
    fun endedFacebookSessionUnlinksFacebookOnceOnTheReopenedScreen() {
        val host = home("eve@example.com")
        host.openFromProfile(R.id.profile_account_item, R.id.accountDetailsFragment)
        host.tap(host.activity.findViewById(R.id.b_facebook_linking))
        assertTrue(host.runUntil(10) { host.text(R.id.tv_facebook_name) == "eve@example.com" })
        host.back()
        host.openFromProfile(R.id.profile_account_item, R.id.accountDetailsFragment)

        // Clears the Facebook SDK's current token, as happens when a session ends. The reopened
        // screen must notice this on its own.
        AccessToken.setCurrentAccessToken(null)
        assertTrue(host.runUntil(10) { host.text(R.id.tv_facebook_name) == "" })
        host.settle()
        // No message starting with Could not or You need may appear. The visible texts are passed
        // as the failure message, so any stray message is shown.
        assertFalse(host.visibleTexts().toString(), host.visibleTexts().any { it.startsWith("Could not") || it.startsWith("You need") })
        // Back to the two entries present before linking, which means only Facebook was removed.
        assertEquals(2, FirebaseAuth.getInstance().currentUser!!.providerData.size)
    }

    @Test
    fun changedNameIsSavedAndShownOnProfile() {
        val host = home("bob@example.com")
        host.openFromProfile(R.id.profile_account_item, R.id.accountDetailsFragment)
        // Waiting until the e-mail field shows the account means the screen has loaded it before
        // anything is typed.
        assertTrue(host.runUntil(10) { host.text(R.id.email_input) == "bob@example.com" })

        host.type(R.id.name_input, "Bob Stone")
        host.save()
        // The name is checked on the FirebaseAuth user first and then on Profile after going back,
        // so both the save and the profile's refresh are covered.
        assertTrue(host.runUntil(5) { FirebaseAuth.getInstance().currentUser?.displayName == "Bob Stone" })
        host.back()
        assertTrue(host.runUntil(10) { host.text(R.id.profile_name) == "Bob Stone" })
    }

    @Test
    fun badEmailIsRefusedWithTheAppsErrorAndAGoodOneIsSaved() {
        val host = home("cat@example.com")
        host.openFromProfile(R.id.profile_account_item, R.id.accountDetailsFragment)
        assertTrue(host.runUntil(10) { host.text(R.id.email_input) == "cat@example.com" })

        host.type(R.id.name_input, "Cat Green")
        host.type(R.id.email_input, "cat@example")
        // cat@example has no top-level domain, so the save must fail with the app's own message.
        host.save()
        assertTrue(host.runUntil(5) { host.visibleTexts().contains("The e-mail address is not valid") })
        host.settle()
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("cat@example.com", user.email)
        // The name typed together with the bad address is not saved either: a failed save leaves
        // both the address and the name unchanged.
        assertEquals(null, user.displayName)

        // Only the address is retyped; the name field still holds Cat Green.
        host.type(R.id.email_input, "cat.green@example.org")
        host.save()
        assertTrue(host.runUntil(5) { FirebaseAuth.getInstance().currentUser?.email == "cat.green@example.org" })
        host.back()
        assertTrue(host.runUntil(10) { host.text(R.id.profile_contact) == "cat.green@example.org" })
    }
}
