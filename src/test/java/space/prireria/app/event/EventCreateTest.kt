/*
 * Drives the event form through EventUi as a user would, then checks the result on each screen
 * that shows it. Each test starts a new account on home with EventUi.home. The first test creates
 * an event and follows it from home to the calendar tab, taps the marked day to reach the day
 * list, and opens the details, so each step relies on the screen the step before it left. The
 * other two tests stay on the edit screen: one checks the form's refusals and the other a
 * cancelled time dialog.
 */
package space.prireria.app.event

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import space.prireria.app.AppTest
import space.prireria.app.R
import space.prireria.app.account.openTab
import space.prireria.app.event.EventUi.view
import java.text.SimpleDateFormat

/** Creating an event from the add button and finding it on home, on the calendar, in the day list and in details. */
class EventCreateTest : AppTest() {

    @Test
    fun createdEventShowsOnHomeCalendarDayListAndDetails() {
        // The contact name is stored before the app's second launch, so the contact chooser lists
        // Ann Lee when the participant is added.
        val host = EventUi.home("maker@example.com", contactName = "Ann Lee")
        val date = EventUi.tomorrow()
        // createEvent always picks 18:30 (hour 18, quarter 2) and taps the place button, which is
        // why the details later expect 6:30 and Central Park.
        EventUi.createEvent(host, "Team dinner", date, participant = "Ann Lee", reminder = R.id.ees_beforehand_rb_1_day)
        // The destination and the row are checked in one condition, because the list can fill
        // after the navigation has finished.
        assertTrue(host.runUntil(10) { host.destination == R.id.mainFragment && "Team dinner" in host.visibleTexts() })

        host.openTab(R.id.calendarFragment)
        val cell = EventUi.dayCell(host, date)
        // A day with an event gets a background on its v_text_background view, while an unmarked
        // day's background is null, which the removal test in EventHomeTest relies on.
        assertNotNull("the day is marked", cell.findViewById<android.view.View>(R.id.v_text_background).background)
        cell.performClick()
        assertTrue(host.runUntil(10) { host.destination == R.id.eventsListFragment })
        EventUi.openFromList(host, "Team dinner")

        assertEquals("Team dinner", view<TextView>(host, R.id.eds_title).text.toString())
        val shown = view<TextView>(host, R.id.eds_date_text).text.toString()
        // Only the month-and-day part and 6:30 are matched, so the check holds whatever else the
        // date text adds around them.
        assertTrue(shown, shown.contains(SimpleDateFormat("MMM d").format(date.time)) && shown.contains("6:30"))
        assertEquals("Central Park", view<TextView>(host, R.id.eds_place_text).text.toString())
        assertEquals("Reminder: 1 day", view<TextView>(host, R.id.eds_reminder).text.toString())
        // The participant list may fill after the details open, so it is polled rather than read
        // once.
        assertTrue(host.runUntil(5) { "Ann Lee" in EventUi.texts(view<RecyclerView>(host, R.id.eds_contacts)) })
    }

    /** The form checks the title first, then the date; a refused form stays open and stores nothing. */
    @Test
    fun formWithoutTitleOrDateIsRefused() {
        // The first attempt has a date but no title, so the title message must be the one shown.
        val host = EventUi.home("forgetful@example.com")
        EventUi.openNewEvent(host)
        EventUi.pickDate(host, EventUi.tomorrow())
        EventUi.menu(host, R.id.action_save)
        assertTrue(host.visibleTexts().toString(), "Please enter a title" in host.visibleTexts())

        // After backing out, a new form is opened and given only a title, so the second refusal
        // must be about the date.
        host.activity.onBackPressed()
        host.settle(500)
        EventUi.openNewEvent(host)
        view<EditText>(host, R.id.ees_title_input).setText("Someday")
        EventUi.menu(host, R.id.action_save)
        assertTrue("Please choose a date" in host.visibleTexts())
        assertEquals(R.id.eventEditFragment, host.destination)
        // Neither refused save stored anything, so the repository's list is null or empty.
        assertTrue(EventUi.events().getAllEvents().value.isNullOrEmpty())
    }

    @Test
    fun cancelledTimeDialogSetsNoTime() {
        val host = EventUi.home("undecided@example.com")
        EventUi.openNewEvent(host)
        EventUi.click(host, R.id.ees_time_input)
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        // The minute wheel holds quarters (see EventUi.pickTime), so this moves the wheels to 9
        // and the second quarter before cancelling.
        dialog.updateTime(9, 1)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        host.settle(200)
        // The negative button must discard the wheel change and leave the time field empty.
        assertEquals("", view<EditText>(host, R.id.ees_time_input).text.toString())
    }
}
