/*
 * Tests changes to an own event from its details screen. Each test creates one event through
 * EventUi and opens it from the home list. It then changes the event through the details menu or
 * the template action. Each outcome is checked both on screen and in the events repository.
 */
package space.prireria.app.event

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import space.prireria.app.AppTest
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.app.event.EventUi.view

/** Changing an own event from its details: editing, the message template, removing. */
class EventChangeTest : AppTest() {

    /**
     * Returns with the event's details screen showing.
     */
    private fun eventInDetails(account: String, title: String): AppHost {
        val host = EventUi.home(account)
        EventUi.createEvent(host, title)
        EventUi.openFromList(host, title)
        return host
    }

    @Test
    fun editedTitleShowsInDetailsAndOnHome() {
        val host = eventInDetails("editor@example.com", "Book club")
        EventUi.menu(host, R.id.edit_event_menu)
        assertTrue(host.runUntil(10) { host.destination == R.id.eventEditFragment })
        val title = view<EditText>(host, R.id.ees_title_input)
        assertEquals("Book club", title.text.toString())
        title.setText("Book club at Mia's")
        // Saving returns to details, where the new title must show before going back home.
        EventUi.menu(host, R.id.action_save)

        assertTrue(host.runUntil(10) {
            host.destination == R.id.eventDetailsFragment && view<TextView>(host, R.id.eds_title).text == "Book club at Mia's"
        })
        host.activity.onBackPressed()
        assertTrue(host.runUntil(10) { host.destination == R.id.mainFragment && "Book club at Mia's" in host.visibleTexts() })
        // visibleTexts is matched by whole strings, so the old title is absent even though the new
        // one contains it.
        assertFalse("Book club" in host.visibleTexts())
        // A single stored event shows the edit replaced the record rather than adding one.
        assertEquals(1, EventUi.events().getAllEvents().value!!.size)
    }

    @Test
    fun messageTemplateIsAddedInDetails() {
        val host = eventInDetails("writer@example.com", "Mum's birthday")
        val action = view<TextView>(host, R.id.b_template_text_action)
        assertEquals("Add", action.text.toString())
        action.performClick()
        // The dialog is given time to show before it is taken as the latest one.
        host.settle(500)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.et_template_description).setText("Happy birthday, Mum!")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        assertTrue(host.runUntil(10) {
            view<TextView>(host, R.id.tv_template_text_description).text == "Happy birthday, Mum!"
        })
        // The action reads Add while no template exists and Edit once one is stored.
        assertEquals("Edit", view<TextView>(host, R.id.b_template_text_action).text.toString())
        assertEquals("Happy birthday, Mum!", EventUi.events().getAllEvents().value!!.single().templateText)
    }

    @Test
    fun removedEventLeavesHome() {
        val host = eventInDetails("remover@example.com", "Dentist")
        EventUi.menu(host, R.id.remove_event_menu)
        assertTrue(host.runUntil(10) { host.destination == R.id.mainFragment })
        // Absence cannot be polled for, so the home list first gets time to reload before the
        // check.
        host.settle(1000)
        assertFalse("Dentist" in host.visibleTexts())
        assertTrue(EventUi.events().getAllEvents().value!!.isEmpty())
    }
}
