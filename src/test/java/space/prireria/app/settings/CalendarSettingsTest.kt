/*
 * Checks that the calendar settings screen writes each source toggle and the chosen holiday
 * country to the settings store at once, and shows them again when reopened. It also checks that a
 * free account picking a second country is sent to the subscription screen. Each test reaches the
 * screen from the profile through openCalendarSettings, which waits until the country line has
 * text before any tap.
 */
package space.prireria.app.settings

import android.widget.CompoundButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import space.prireria.app.AppTest
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.app.account.back
import space.prireria.app.account.click
import space.prireria.app.account.home
import space.prireria.app.account.openFromProfile
import space.prireria.app.account.pickInDialog
import space.prireria.app.account.settings
import space.prireria.app.account.text
import space.prireria.data.models.EventOriginType

class CalendarSettingsTest : AppTest() {

    /**
     * Reads a switch's state from the view, so the assertions check what the screen shows rather
     * than what settings hold.
     */
    private fun AppHost.checked(id: Int) = activity.findViewById<CompoundButton>(id).isChecked

    private fun AppHost.openCalendarSettings() {
        openFromProfile(R.id.profile_calendar_item, R.id.calendarSettingsFragment)
        // Waiting for the country line to fill keeps later taps from landing before the screen has
        // shown its values.
        assertTrue(runUntil(10) { text(R.id.tv_nh_countries).isNotEmpty() })
    }

    @Test
    fun sourceTogglesAndAChosenCountryAreKept() {
        val host = home("sources@example.com")
        host.openCalendarSettings()
        // A new account starts with its own events shown and facebook birthdays hidden.
        assertTrue(host.checked(R.id.s_me_show_on_calendar))
        assertFalse(host.checked(R.id.s_b_facebook))

        host.click(R.id.s_me_show_on_calendar)
        host.click(R.id.s_b_facebook)
        host.click(R.id.ll_nh_countries)
        host.pickInDialog("France")
        // Each tap is written to settings at once, before the screen is left.
        assertFalse(settings().getCalendarTypeAvailability(EventOriginType.MY_EVENTS))
        assertTrue(settings().getCalendarTypeAvailability(EventOriginType.FACEBOOK_BIRTHDAY))
        // The country is stored as its two-letter code and shown by its name.
        assertEquals(setOf("FR"), settings().getCalendarTypeDetails(EventOriginType.NATIONAL))
        assertEquals("France", host.text(R.id.tv_nh_countries))

        host.back()
        host.openCalendarSettings()
        assertFalse(host.checked(R.id.s_me_show_on_calendar))
        assertTrue(host.checked(R.id.s_b_facebook))
        assertEquals("France", host.text(R.id.tv_nh_countries))
    }

    @Test
    fun aFreeAccountsSecondCountryOpensTheSubscriptionScreenAndIsNotSaved() {
        val host = home("free@example.com")
        host.openCalendarSettings()
        host.click(R.id.ll_nh_countries)
        host.pickInDialog("France")
        // One country is within the free limit, so the screen stays where it is.
        assertEquals(R.id.calendarSettingsFragment, host.destination)

        // France comes pre-ticked; Germany is added.
        host.click(R.id.ll_nh_countries)
        host.pickInDialog("Germany")
        assertTrue(host.runUntil(10) { host.destination == R.id.subscriptionFragment })
        // The refused second country is not stored, so only FR remains.
        assertEquals(setOf("FR"), settings().getCalendarTypeDetails(EventOriginType.NATIONAL))
    }
}
