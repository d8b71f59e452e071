/*
 * Checks the Profile tab of a fresh account on home. It checks the contact and plan rows, that
 * each settings row opens its own screen and comes back, and that logging out leaves the app with
 * no user and a sign-in request started. It also checks that a purchase already listed in
 * BillingClient.testPurchases shows on Profile only after the subscription screen has been opened.
 * After that, two holiday countries are saved while the calendar settings screen stays open.
 */
package space.prireria.app.account

import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import space.prireria.app.AppTest
import space.prireria.app.R
import space.prireria.data.models.EventOriginType

/** The Profile tab: what it shows, where it leads, logging out. */
class ProfileTest : AppTest() {

    @Test
    fun profileShowsTheAccountLeadsToSettingsAndLogsOut() {
        val host = home("ann@example.com")
        host.openFromProfile(R.id.profile_account_item, R.id.accountDetailsFragment)
        host.back()
        // runUntil is used because the contact row can fill in after the screen appears.
        assertTrue(host.runUntil(10) { host.text(R.id.profile_contact) == "ann@example.com" })
        assertEquals("Free plan - tap to subscribe", host.text(R.id.profile_subscription))
        listOf(
            R.id.profile_calendar_item to R.id.calendarSettingsFragment,
            R.id.profile_notifications_item to R.id.notificationsSettingsFragment,
            R.id.profile_contacts_item to R.id.contactsSettingsFragment,
            R.id.profile_theme_item to R.id.themeSettingsFragment,
            R.id.profile_about_item to R.id.aboutSettingsFragment
        ).forEach { (item, screen) ->
            host.openFromProfile(item, screen)
            // Going back after each row returns to Profile, where the next row in the list can be
            // found.
            host.back()
        }

        // Pressed without running the app on: it would answer the sign-in screen at once.
        host.activity.findViewById<View>(R.id.profile_log_out).performClick()
        // The current user is already gone when the click returns, before the app runs on.
        assertNull(FirebaseAuth.getInstance().currentUser)
        // idle only looks for the sign-in request that AuthUI started and never answers it, so the
        // request stays pending.
        assertTrue(idle(10) { shadowOf(host.activity).peekNextStartedActivityForResult()?.intent?.action == AuthUI.SIGN_IN_ACTION })
        // The app is back on its splash destination behind the pending sign-in request.
        assertEquals(R.id.splashFragment, host.destination)
    }

    @Test
    fun aPaidSubscriptionShowsOnProfileAndLiftsTheCountryLimit() {
        // Added before sign-in, so the store owns the purchase from the start while Profile still
        // shows the free plan.
        BillingClient.testPurchases.add(Purchase("first_subscription_month", "token-1"))
        val host = home("paid@example.com")
        host.openFromProfile(R.id.profile_about_item, R.id.aboutSettingsFragment)
        host.back()
        assertEquals("Free plan - tap to subscribe", host.text(R.id.profile_subscription))
        // The app learns of the purchase on the subscription screen, which then closes itself.
        host.click(R.id.profile_subscription)
        assertTrue(host.runUntil(10) {
            host.destination == R.id.profileFragment && host.text(R.id.profile_subscription) == "Subscription active"
        })

        // With the subscription active, choosing two countries saves both of them, and the
        // calendar settings screen stays open.
        host.openFromProfile(R.id.profile_calendar_item, R.id.calendarSettingsFragment)
        assertTrue(host.runUntil(10) { host.text(R.id.tv_nh_countries) == "No country selected" })
        host.click(R.id.ll_nh_countries)
        host.pickInDialog("Germany", "France")
        assertEquals(setOf("DE", "FR"), settings().getCalendarTypeDetails(EventOriginType.NATIONAL))
        assertEquals(R.id.calendarSettingsFragment, host.destination)
    }
}
