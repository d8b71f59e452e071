/*
 * Checks what the home and calendar tabs show for an account's own events, and the cap on events
 * for a free account. Some events are made through the form with EventUi.createEvent, and others
 * are saved straight into the EventsRepository from Koin. Each direct save is followed by polling
 * getAllEvents until the count changes. The limit test then taps a plan on the subscription
 * screen, with BillingClient.testSellsInFlow set, and checks that the refused event can then be
 * saved.
 */
package space.prireria.app.event

import android.view.View
import android.widget.EditText
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import space.prireria.app.AppTest
import space.prireria.app.R
import space.prireria.app.account.openTab
import space.prireria.app.customview.SearchItemView
import space.prireria.app.customview.SubscriptionItemView
import space.prireria.app.event.EventUi.view
import space.prireria.data.models.Event
import java.util.Calendar

/** Home searches own events by title; a free account's event limit. */
class EventHomeTest : AppTest() {

    @Test
    fun searchFindsEventByPartOfItsTitleInAnyCase() {
        val host = EventUi.home("seeker@example.com")
        EventUi.createEvent(host, "Team dinner")
        assertTrue(host.runUntil(10) { host.destination == R.id.mainFragment && "Team dinner" in host.visibleTexts() })
        val search = view<SearchItemView>(host, R.id.searchView).searchInput

        // A query that matches nothing hides the row, and DINN shows it again, so matching ignores
        // case and accepts part of the title.
        search.setQuery("golf", false)
        assertTrue(host.runUntil(10) { "Team dinner" !in host.visibleTexts() })
        search.setQuery("DINN", false)
        assertTrue(host.runUntil(10) { "Team dinner" in host.visibleTexts() })
    }

    /** The Calendar tab marks an own event's day, and drops the marker when the event is removed while it shows. */
    @Test
    fun calendarMarksAnEventsDayAndDropsTheMarkWhenTheEventIsRemoved() {
        val host = EventUi.home("planner@example.com")
        val day = EventUi.tomorrow()
        // Calendar.MONTH is zero-based and the event takes a one-based month, so 1 is added: a day
        // in March has MONTH 2 and is stored as 3.
        EventUi.events().saveNewEvent(Event("Dentist", null, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)))
        assertTrue(host.runUntil(5) { EventUi.events().getAllEvents().value?.size == 1 })
        host.openTab(R.id.calendarFragment)
        // The cell is looked up again on each poll, since the calendar can rebind it and replace
        // its background.
        val marker = { EventUi.dayCell(host, day).findViewById<View>(R.id.v_text_background).background }
        assertTrue(host.runUntil(10) { marker() != null })

        // The event is removed from the repository while the calendar tab is showing, so the
        // marker has to disappear without the tab being reopened.
        EventUi.events().removeEvent(EventUi.events().getAllEvents().value!!.single().id)
        assertTrue(host.runUntil(10) { marker() == null })
    }

    /**
     * Fifteen events are free: the fifteenth is saved, the sixteenth opens the subscription screen over its form
     * instead; once subscribed, the form is back as it was and the sixteenth is saved.
     */
    @Test
    fun freeAccountsSixteenthEventOpensSubscriptionWhichLiftsTheLimit() {
        val host = EventUi.home("busy@example.com")
        val day = EventUi.tomorrow()
        // Fourteen direct saves plus one through the form make fifteen. Each save is awaited, so
        // the count check for i + 1 runs in order.
        repeat(14) { i ->
            EventUi.events().saveNewEvent(Event("Stored $i", null, day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)))
            assertTrue(host.runUntil(5) { EventUi.events().getAllEvents().value?.size == i + 1 })
        }
        EventUi.createEvent(host, "Fifteenth")
        assertTrue(host.runUntil(10) { host.destination == R.id.mainFragment })
        assertEquals(15, EventUi.events().getAllEvents().value!!.size)

        EventUi.createEvent(host, "Sixteenth")
        // This is checked right after saving, while a snackbar would still be up: the refused
        // event gets no saved message.
        assertFalse("Event saved" in host.visibleTexts())
        assertTrue(host.runUntil(10) { host.destination == R.id.subscriptionFragment })
        // The wait comes before the count is checked again, so a save that lands late would still
        // be seen as a sixteenth event.
        host.settle(1000)
        assertEquals(15, EventUi.events().getAllEvents().value!!.size)
        assertFalse(EventUi.events().getAllEvents().value!!.any { it.title == "Sixteenth" })

        // The flag is set before the plan is tapped, so the purchase made by that tap runs with
        // it.
        BillingClient.testSellsInFlow = true
        val plan = view<SubscriptionItemView>(host, R.id.subscription_item_1)
        // The plan item needs its subscription loaded before the tap, so the test waits for it.
        assertTrue(host.runUntil(10) { plan.subscription != null })
        plan.performClick()
        assertTrue(host.runUntil(10) { host.destination == R.id.eventEditFragment })
        // The form comes back with the title that was typed before the subscription screen opened.
        assertEquals("Sixteenth", view<EditText>(host, R.id.ees_title_input).text.toString())
        EventUi.menu(host, R.id.action_save)
        assertTrue(host.runUntil(10) { EventUi.events().getAllEvents().value!!.size == 16 })
    }
}
