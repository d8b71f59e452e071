/*
 * Follows sign-in and onboarding for new accounts. Each onboarding test signs in with
 * AppHost.signIn, steps the pager with its next button and answers the dialogs it opens. After
 * each step it checks the settings store and the pager's page. Other tests check that the
 * SplashTimer thread ends when the activity is destroyed on the splash. They also check that an
 * account signed out and relaunched lands straight on home once its sign-in request is answered.
 */
package space.prireria.app.account

import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager2.widget.ViewPager2
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import space.prireria.app.AppTest
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.data.models.EventOriginType

/** Signing in, and a new account's onboarding up to the main screens. */
class SignInTest : AppTest() {

    /**
     * The index of the onboarding page shown: 0 asks for countries, 1 asks about contacts, and 2
     * comes after the contacts answer.
     */
    private fun AppHost.page() = activity.findViewById<ViewPager2>(R.id.obs_pager).currentItem

    @Test
    fun newAccountChoosesACountryAndGoesThroughOnboardingToHome() {
        val host = AppHost("new.user@example.com").signIn()
        assertEquals(R.id.onBoardingFragment, host.destination)

        // With no countries saved, the first next asks for them. Picking Germany saves DE and
        // moves the pager on to page 1.
        host.pressNext()
        host.pickInDialog("Germany")
        assertEquals(setOf("DE"), settings().getCalendarTypeDetails(EventOriginType.NATIONAL))
        assertEquals(1, host.page())

        host.pressNext()
        assertTrue(host.visibleTexts().contains("Do you want to sync the contacts from your device?"))
        // Answering no marks the contacts question as asked but leaves syncing off.
        host.answerDialog(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(settings().isAskedSyncContacts())
        assertFalse(settings().isNeedSyncContacts())

        // Two more presses end the pager and open the about screen. That screen's toolbar next
        // item then leads to the main screen.
        host.pressNext()
        host.pressNext()
        assertEquals(R.id.aboutSettingsFragment, host.destination)
        host.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_next, 0)
        assertTrue(host.runUntil(10) { host.destination == R.id.mainFragment })
    }

    /** The app closed while its splash shows: the splash's timer thread ends. */
    @Test
    fun closingTheAppOnItsSplashEndsTheSplashTimer() {
        // Threads are matched by name against a snapshot taken before launch, so SplashTimer
        // threads left by earlier tests are not counted.
        val splashTimers = { Thread.getAllStackTraces().keys.filter { it.name == "SplashTimer" }.toSet() }
        val before = splashTimers()
        val host = AppHost("quick.exit@example.com").launch()
        assertEquals(R.id.splashFragment, host.destination)
        val started = splashTimers() - before
        // Exactly one timer thread starts with the splash.
        assertEquals(1, started.size)

        // Destroying the activity while the splash shows must let that thread end within five
        // seconds of idling.
        host.controller.pause().stop().destroy()
        assertTrue(idle(5) { started.none { it.isAlive } })
    }

    @Test
    fun returningAccountSignsInStraightToHome() {
        val host = AppHost("back.again@example.com").signIn()
        assertEquals(R.id.onBoardingFragment, host.destination)
        // Closing the app and signing out leaves no current user, so the relaunch must go through
        // sign-in again.
        host.controller.pause().stop().destroy()
        FirebaseAuth.getInstance().signOut()

        host.launch()
        // idle waits only until the sign-in request is started. runUntil then lets it be answered
        // and runs on to home, skipping onboarding for an account signed in before.
        assertTrue(idle(10) { shadowOf(host.activity).peekNextStartedActivityForResult()?.intent?.action == AuthUI.SIGN_IN_ACTION })
        assertTrue(host.runUntil(30) { host.destination == R.id.mainFragment })
        assertEquals("back.again@example.com", FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun savedCountriesSkipTheCountryQuestionAndYesAsksForContactsThenSyncs() {
        val host = AppHost("has.countries@example.com").signIn()
        // Countries another account chose on this device are kept by the device.
        settings().setCalendarTypeDetails(EventOriginType.NATIONAL, setOf("FR"))

        // With FR already saved, the first next opens no dialog and goes straight to page 1.
        host.pressNext()
        assertNull(shownDialog())
        assertEquals(1, host.page())

        host.pressNext()
        // Answering yes to the contacts question leads to the system permission request, and the
        // pager waits on page 1 for its answer.
        host.answerDialog(AlertDialog.BUTTON_POSITIVE)
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        assertEquals(1, host.page())

        // The grant is recorded on the application before the result is delivered, so a permission
        // check made in the callback sees it as granted.
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        host.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        host.settle()
        assertEquals(2, host.page())
        assertTrue(settings().isNeedSyncContacts())
        // Onboarding leaves the saved country set as it was.
        assertEquals(setOf("FR"), settings().getCalendarTypeDetails(EventOriginType.NATIONAL))
    }
}
