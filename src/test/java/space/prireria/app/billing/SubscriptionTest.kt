/*
 * Brings a fresh account to home, then asks for three holiday countries through the country
 * picker; for a free account this opens the subscription screen instead of saving them. The tests
 * then steer BillingClient through its test fields. Without testSellsInFlow, tapping a plan ends
 * with an error and no subscription. With it set, the tap buys a plan, the purchase is
 * acknowledged and the same three countries save. A purchase already in testPurchases is
 * acknowledged and activates the subscription as soon as the screen opens. AccountRepository and
 * SettingsRepository are taken from Koin's global context to check what the app stored.
 */
package space.prireria.app.billing

import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import space.prireria.app.AppTest
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.app.account.home
import space.prireria.app.account.pickInDialog
import space.prireria.app.data.openCountryPicker
import space.prireria.data.models.EventOriginType
import space.prireria.data.repositories.AccountRepository
import space.prireria.data.repositories.SettingsRepository

/**
 * The subscription screen, opened when a free limit is hit (here: more holiday countries): its plans, an unpaid
 * end, and a purchase that lifts the limit.
 */
class SubscriptionTest : AppTest() {

    @Test
    fun theFreeLimitShowsThePlansAndATapEndsUnpaid() {
        val host = home("free@example.com")
        pickThreeCountries(host)
        assertTrue(host.runUntil(10) { host.destination == R.id.subscriptionFragment })
        assertTrue("plans shown", host.runUntil(10) { host.visibleTexts().containsAll(PLANS) })
        // The refused pick saves none of the three countries.
        assertTrue(countries().isEmpty())

        host.activity.findViewById<View>(R.id.subscription_item_2).performClick()
        // The tap ends unpaid: the screen stays open with its error, and the account stays free.
        assertTrue(host.runUntil(5) { "Something went wrong. Please try again." in host.visibleTexts() })
        assertEquals(R.id.subscriptionFragment, host.destination)
        assertFalse(GlobalContext.get().get<AccountRepository>().isSubscriptionActive())
    }

    @Test
    fun aPurchaseIsAcknowledgedAndLiftsTheFreeLimit() {
        // Set before launch, so the purchase flow started by the plan tap ends with a purchase.
        BillingClient.testSellsInFlow = true
        val host = home("paying@example.com")
        pickThreeCountries(host)
        assertTrue(host.runUntil(10) { host.destination == R.id.subscriptionFragment && host.visibleTexts().containsAll(PLANS) })

        host.activity.findViewById<View>(R.id.subscription_item_2).performClick()
        assertTrue("the screen closes", host.runUntil(10) { host.destination == R.id.calendarSettingsFragment })
        // single() also requires that exactly one purchase exists. Acknowledgment is polled
        // because it can land after the screen has closed.
        assertTrue(host.runUntil(5) { BillingClient.testPurchases.single().isAcknowledged })
        assertTrue(GlobalContext.get().get<AccountRepository>().isSubscriptionActive())

        // The same three-country pick now saves all three and stays on calendar settings.
        pickThreeCountries(host)
        assertEquals(setOf("DE", "FR", "UA"), countries())
        assertEquals(R.id.calendarSettingsFragment, host.destination)
        // The row joins country names with a comma and a space in no fixed order, so it is
        // compared as a set.
        val shown = host.activity.findViewById<TextView>(R.id.tv_nh_countries).text.split(", ")
        assertEquals(setOf("Germany", "France", "Ukraine"), shown.toSet())
    }

    @Test
    fun aSubscriptionAlreadyOwnedIsRestoredWhenTheScreenOpens() {
        // Bought on another device: owned in the store, not yet acknowledged, unknown to this install.
        val owned = Purchase("first_subscription_annual", "owned-token")
        // Added before launch and not acknowledged, so only a look at owned purchases made when
        // the screen opens can find it.
        BillingClient.testPurchases += owned
        val host = home("owner@example.com")
        pickThreeCountries(host)
        // No plan is tapped, so the screen closing on its own shows that the owned subscription
        // was found.
        assertTrue("the screen closes", host.runUntil(15) { host.destination == R.id.calendarSettingsFragment })
        assertTrue(owned.isAcknowledged)
        assertTrue(GlobalContext.get().get<AccountRepository>().isSubscriptionActive())
    }

    private fun pickThreeCountries(host: AppHost) {
        openCountryPicker(host)
        host.pickInDialog("Germany", "France", "Ukraine")
    }

    /**
     * Reads the national holiday countries the app has saved.
     */
    private fun countries() = GlobalContext.get().get<SettingsRepository>().getCalendarTypeDetails(EventOriginType.NATIONAL)

    companion object {
        /** The two plans of the billing stand-in (stubs/billing/skus.json): €2.99 a month, €23.99 a year. */
        private val PLANS = listOf(
            "€2.99 billed monthly", "2.99 / month",
            "€23.99 billed yearly", "2.00 / month", "Save 33%"
        )
    }
}
