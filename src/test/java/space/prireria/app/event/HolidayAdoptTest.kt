/*
 * Turns on one country's holidays, opens the first holiday listed on home and saves it through the
 * edit form. It then checks that the holiday is now the account's only stored event and is listed
 * just once. The country is set with the shared steps from space.prireria.app.account and
 * space.prireria.app.data, after which home fills with that country's holidays.
 */
package space.prireria.app.event

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import space.prireria.app.AppTest
import space.prireria.app.R
import space.prireria.app.account.back
import space.prireria.app.account.home
import space.prireria.app.account.openTab
import space.prireria.app.account.pickInDialog
import space.prireria.app.data.openCountryPicker
import space.prireria.app.event.EventUi.view

/**
 * A holiday on home is adopted as one's own event from its details. It picks the country with the holiday
 * tests' step (openCountryPicker in space.prireria.app.data).
 */
class HolidayAdoptTest : AppTest() {

    @Test
    fun adoptedHolidayBecomesOwnEventInItsPlaceOnHome() {
        val host = home("adopter@example.com")
        openCountryPicker(host)
        host.pickInDialog("Germany")
        host.back()
        host.openTab(R.id.mainFragment)
        val list = view<RecyclerView>(host, R.id.recyclerView)
        // A new account has no events of its own, so the first row is a holiday. The longer wait
        // allows for the holidays to load after the country is set.
        assertTrue(host.runUntil(30) { list.childCount > 0 })
        val holiday = list.getChildAt(0).findViewById<TextView>(R.id.event_item_name).text.toString()
        EventUi.openFromList(host, holiday)

        // Adoption starts from the details screen's edit menu, and the form opens with the
        // holiday's title filled in.
        EventUi.menu(host, R.id.edit_event_menu)
        assertTrue(host.runUntil(10) { host.destination == R.id.eventEditFragment })
        assertEquals(holiday, view<EditText>(host, R.id.ees_title_input).text.toString())
        EventUi.menu(host, R.id.action_save)
        assertTrue(host.runUntil(10) { host.destination == R.id.eventDetailsFragment })
        host.back()

        assertTrue(host.runUntil(10) { host.destination == R.id.mainFragment })
        // single() fails if the save stored no event or more than one.
        val own = EventUi.events().getAllEvents().value!!.single()
        assertEquals(holiday, own.title)
        // The adopted event must carry a non-empty dayId.
        assertTrue(own.dayId!!.isNotEmpty())
        host.settle(1000)
        // If both the holiday and the own event were listed, the title would be counted twice.
        assertEquals("listed once, as the own event", 1, host.visibleTexts().count { it == holiday })
        EventUi.openFromList(host, holiday)
        assertTrue(view<TextView>(host, R.id.b_template_text_action).isShown)
    }
}
