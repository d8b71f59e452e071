package space.prireria.app.event

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowDialog
import space.prireria.app.AppHost
import space.prireria.app.R
import space.prireria.data.models.Contact
import space.prireria.data.repositories.ContactsRepository
import space.prireria.data.repositories.EventsRepository
import java.text.DateFormatSymbols
import java.util.Calendar

/** Drives the event screens as a user does, for the tests in this package. */
internal object EventUi {

    /**
     * A new account signs in, then opens the app again and lands on the home list. A [contactName] is stored the
     * way synced device contacts are, and read back as on the app's next start.
     */
    fun home(account: String, contactName: String? = null): AppHost {
        val first = AppHost(account).launch()
        assertTrue(first.runUntil(30) { first.destination == R.id.onBoardingFragment })
        if (contactName != null) {
            val contacts = GlobalContext.get().get<ContactsRepository>()
            contacts.addContact(Contact(firstName = contactName, displayName = contactName))
            contacts.syncRemoteContacts()
        }
        first.controller.pause().stop().destroy()
        val host = AppHost(account).launch()
        assertTrue(host.runUntil(30) { host.destination == R.id.mainFragment })
        host.settle(500)
        return host
    }

    fun events(): EventsRepository = GlobalContext.get().get()

    fun <T : View> view(host: AppHost, id: Int): T = host.activity.findViewById(id)

    fun click(host: AppHost, id: Int) {
        view<View>(host, id).performClick()
        host.settle(500)
    }

    private fun toolbar(host: AppHost): Toolbar =
        host.activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager
            .primaryNavigationFragment!!.requireView().findViewById(R.id.toolbar)

    /** Taps a toolbar menu item; the app gets one step, so a snackbar it shows is still up. */
    fun menu(host: AppHost, id: Int) {
        toolbar(host).menu.performIdentifierAction(id, 0)
        host.runUntil(1) { true }
    }

    fun openNewEvent(host: AppHost) {
        view<ImageButton>(host, R.id.floating_action_button).performClick()
        assertTrue(host.runUntil(10) { host.destination == R.id.eventEditFragment })
    }

    /** Picks [date] in the date dialog. */
    fun pickDate(host: AppHost, date: Calendar) {
        click(host, R.id.ees_date_input)
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.settle(200)
    }

    /** Picks a time in the 15-minute dialog, whose minute wheel holds quarters. */
    fun pickTime(host: AppHost, hour: Int, quarter: Int) {
        click(host, R.id.ees_time_input)
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, quarter)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.settle(200)
    }

    /** Adds [name] in the contact chooser and comes back to the form. */
    fun addParticipant(host: AppHost, name: String) {
        view<View>(host, R.id.ees_btn_add_contact).performClick()
        assertTrue(host.runUntil(10) { host.destination == R.id.contactChooserFragment && name in host.visibleTexts() })
        rowWith(view(host, R.id.contacts_list), name)!!.findViewById<View>(R.id.ci_action_icon_container).performClick()
        host.settle(500)
        host.activity.onBackPressed()
        assertTrue(host.runUntil(10) { host.destination == R.id.eventEditFragment })
    }

    /** Fills the new-event form at 18:30 on [date], in the host's place, and saves it. */
    fun createEvent(host: AppHost, title: String, date: Calendar = tomorrow(), participant: String? = null, reminder: Int? = null) {
        openNewEvent(host)
        view<EditText>(host, R.id.ees_title_input).setText(title)
        pickDate(host, date)
        pickTime(host, 18, 2)
        click(host, R.id.ees_place_button)
        if (reminder != null) click(host, reminder)
        if (participant != null) addParticipant(host, participant)
        menu(host, R.id.action_save)
    }

    /** Taps the home list's row for [title] and waits for its details. */
    fun openFromList(host: AppHost, title: String) {
        assertTrue(host.runUntil(10) { title in host.visibleTexts() })
        rowWith(view(host, R.id.recyclerView), title)!!.performClick()
        assertTrue(host.runUntil(10) { host.destination == R.id.eventDetailsFragment && title in host.visibleTexts() })
    }

    /** The row of [list] (a direct child) that shows [text]. */
    fun rowWith(list: RecyclerView, text: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The calendar tab's cell for [date] in its own month, scrolled into view. */
    fun dayCell(host: AppHost, date: Calendar): View {
        val calendar = view<RecyclerView>(host, R.id.cv_calendar)
        val now = Calendar.getInstance()
        val index = (date.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + date.get(Calendar.MONTH) - now.get(Calendar.MONTH)
        calendar.scrollToPosition(index)
        host.settle(500)
        val header = DateFormatSymbols().months[date.get(Calendar.MONTH)] + " " + date.get(Calendar.YEAR)
        val month = (0 until calendar.childCount).map { calendar.getChildAt(it) }.first { header in texts(it) }
        val ownColor = ContextCompat.getColor(host.activity, R.color.textColor)
        return cells(month).first { cell ->
            val number = cell.findViewById<TextView>(R.id.tv_calendar_day)
            number.text == date.get(Calendar.DAY_OF_MONTH).toString() && number.currentTextColor == ownColor
        }
    }

    private fun cells(view: View): List<View> = when {
        view.findViewById<View>(R.id.tv_calendar_day)?.parent == view -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { cells(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun tomorrow(): Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
}
