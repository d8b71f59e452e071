/*
 * Shows the details of one event, chosen by the list item passed in the navigation arguments. For
 * an own event it observes the full event and its contacts through the view model and rebinds
 * every view on each emission. For any other event it binds only the list item's own fields and
 * shows no contacts. `bindFullEvent` sets the shared `event` and `adapter` fields that the contact
 * callbacks, the map link and the template dialog later read, so those depend on the full event
 * having loaded at least once. The toolbar menu leads to the edit screen or removes the event and
 * leaves.
 */
package space.prireria.app.ui.event

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.event_details_fragment.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import space.prireria.app.R
import space.prireria.app.extentions.isAppExist
import space.prireria.app.extentions.navigateToScreen
import space.prireria.app.extentions.openSystemMapScreen
import space.prireria.app.helpers.ContactActionHelper
import space.prireria.app.ui.BaseFragment
import space.prireria.app.ui.contacts.ContactListAdapter
import space.prireria.data.extentions.getDateCalendar
import space.prireria.data.extentions.isOwnEvent
import space.prireria.data.models.AppsFieldTypes
import space.prireria.data.models.AppsPackages
import space.prireria.data.models.Contact
import space.prireria.data.models.Event
import space.prireria.data.models.EventListItem
import space.prireria.data.models.getDateTimeCalendar

/**
 * Also serves as the contact list's click listener, so taps on a row or its menu icon come back to
 * this fragment.
 */
class EventDetailsFragment : BaseFragment(), ContactListAdapter.ItemClickListener {

    /**
     * Koin's `viewModel()` delegate supplies the view model, scoped to this fragment.
     */
    private val model: EventDetailsViewModel by viewModel()
    /**
     * Assigned each time the event observer delivers a non-null event; reading it before then
     * throws `UninitializedPropertyAccessException`.
     */
    private lateinit var event: Event
    /**
     * Rebuilt on every event emission by `bindContactsAdapter`, so its action type follows today's
     * date at that moment.
     */
    private lateinit var adapter: ContactListAdapter
    /**
     * The navigation argument, kept to choose the toolbar menu and to pass on to the edit screen.
     */
    private lateinit var eventShortItem: EventListItem

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.event_details_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When there are no arguments, or the item comes back null, the screen is popped and
        // nothing below runs.
        val shortItem = arguments?.let {
            val safeArgs = EventDetailsFragmentArgs.fromBundle(it)
            safeArgs.eveniShortItem
        }
            ?: return popThis()
        eventShortItem = shortItem
        val safeEventId = shortItem.id
        // Own events get the full menu. The handler returns true for every item to mark the click
        // as consumed.
        setToolbarMenu(
            if (eventShortItem.isOwnEvent()) R.menu.event_details_menu else R.menu.event_details_short_menu
        ) {
            when (it.itemId) {
                R.id.edit_event_menu -> {
                    navigateToScreen(
                        EventDetailsFragmentDirections
                            .actionEventDetailsFragmentToEventEditFragment(
                                eventShortItem
                            )
                    )
                }
                R.id.remove_event_menu -> {
                    // The removal is requested and the screen leaves at once, without waiting for
                    // the observer to report the event as gone.
                    model.removeEvent(safeEventId)
                    popThis()
                }
            }
            true
        }

        // Only own events load the full record and contacts. Other events show just the fields
        // carried by the list item.
        if (eventShortItem.isOwnEvent()) {
            model.getEvent(safeEventId).observe(viewLifecycleOwner, Observer {
                // If event was deleted then just pop screen to back stack
                if (it != null) {
                    event = it
                    bindFullEvent(it)
                } else {
                    popThis()
                }
            })
            bindContacts(safeEventId)
        } else {
            bindShortEvent(eventShortItem)
        }
        setListeners()
    }

    /**
     * Runs on every emission of the observed event. It recreates the adapter before attaching it,
     * so the contact list always uses the newest adapter.
     */
    private fun bindFullEvent(event: Event) {
        bindContactsAdapter(event)
        bindTemplateText(event)

        setupToolbar(event.title, R.drawable.ic_arrow_left)

        eds_contacts.adapter = adapter
        eds_title.text = event.title
        eds_place_text.text = event.placeName
        // `INVISIBLE` rather than `GONE` keeps the icon's space, so the place row's layout does
        // not shift.
        eds_place_icon.visibility =
            if (event.placeName.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        bindDate(event)
        bindColor(event.type)

        if (!event.description.isNullOrEmpty()) {
            eds_description.apply {
                visibility = View.VISIBLE
                text = event.description
            }
        }

        bindReminderType(event)
    }

    /**
     * Maps the stored reminder key to a label joined after a fixed prefix. For example, "3_days"
     * gives the prefix, a space, then the three-day label. Any key other than the three listed
     * falls to the "no notification" label.
     */
    private fun bindReminderType(event: Event) {
        if (event.beforehandNotification.isNullOrEmpty()) {
            eds_reminder.visibility = View.GONE
        } else {
            eds_reminder.visibility = View.VISIBLE
            val prefix = getString(R.string.event_beforehand_notification)
            val reminderTimeId = when (event.beforehandNotification) {
                "day" -> R.string.event_beforehand_notification_1_day
                "3_days" -> R.string.event_beforehand_notification_3_day
                "week" -> R.string.event_beforehand_notification_1_week
                else -> R.string.event_beforehand_notification_no
            }
            val postfix = getString(reminderTimeId)
            eds_reminder.text = String.format("%s %s", prefix, postfix)
        }
    }

    /**
     * A list item carries no contacts, so the empty-contacts message is always shown. Only the
     * date is printed, never a time.
     */
    private fun bindShortEvent(event: EventListItem) {
        setupToolbar(event.title, R.drawable.ic_arrow_left)

        eds_title.text = event.title
        eds_place_text.text = event.location
        bindColor(event.type)
        eds_empty_contacts.visibility = View.VISIBLE

        val calendar = event.getDateCalendar()
        eds_date_text.text =
            SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(calendar.time)
        if (!event.description.isNullOrEmpty()) {
            eds_description.apply {
                visibility = View.VISIBLE
                text = event.description
            }
        }
    }

    private fun bindContacts(safeEventId: String) {
        model.getContacts(safeEventId).observe(viewLifecycleOwner, Observer {
            // The adapter is made when the event loads. An event that is gone pops the screen
            // instead, and its empty list has nowhere to go.
            if (!::adapter.isInitialized) return@Observer
            adapter.setItems(it)
            eds_empty_contacts.visibility =
                if (it.isNullOrEmpty()) View.VISIBLE else View.GONE
        })
    }

    /**
     * Prints the weekday and date, plus a second line with the time when the event has one. For
     * example, an event at 9:30 on a Monday, 4 March, shows "Mon, Mar 4\n9:30 AM" in a US English
     * locale, or just "Mon, Mar 4" without a time. A null calendar clears the text.
     */
    private fun bindDate(event: Event) {

        val dateTime: Calendar? = event.getDateTimeCalendar()

        if (dateTime == null) {
            eds_date_text.text = null
            return
        }
        val dateTimeFormat =
            SimpleDateFormat("EEE, MMM d", Locale.getDefault()).format(dateTime.time)
        val timeFormat = if (event.hasTime()) {
            // The short time style follows the device's default locale, giving either 12- or
            // 24-hour output.
            SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(dateTime.time)
        } else {
            null
        }
        eds_date_text.text = if (timeFormat != null) {
            "$dateTimeFormat\n$timeFormat"
        } else {
            dateTimeFormat
        }
    }

    /**
     * The view model maps the event type to a colour resource. Glide's `CircleCrop` draws that
     * solid colour as a round dot.
     */
    private fun bindColor(eventType: String) {
        val color = ColorDrawable(
            resources.getColor(model.getColor(eventType))
        )
        Glide
            .with(eds_colored_circle.context)
            .load(color)
            .transform(CircleCrop())
            .into(eds_colored_circle)
    }

    /**
     * The container is made visible only for full events. An empty template shows the generic
     * description and the "add" label, while a filled one shows the text itself with the "edit"
     * label.
     */
    private fun bindTemplateText(event: Event){
        rl_template_text_container.visibility = View.VISIBLE

        if (event.templateText.isEmpty()) {
            tv_template_text_description.text =
                resources.getString(R.string.event_description)
            b_template_text_action.text =
                resources.getString(R.string.event_template_text_add)

        } else {
            tv_template_text_description.text = event.templateText
            b_template_text_action.text =
                resources.getString(R.string.event_template_text_edit)
        }
    }

    /**
     * Only on the event's own day do contact rows offer the action popup (`MENU`); on any other
     * day they offer removal (`REMOVE`). `Calendar.MONTH` counts from zero, hence the +1. For
     * example, on 4 March `get(MONTH)` returns 2, which matches an event stored as month 3, day 4
     * of the current year.
     */
    private fun bindContactsAdapter(event: Event) {
        val calendar = Calendar.getInstance()
        adapter = if (event.year == calendar.get(Calendar.YEAR) &&
            event.month == calendar.get(Calendar.MONTH) + 1 &&
            event.day == calendar.get(Calendar.DAY_OF_MONTH)
        ) {
            ContactListAdapter(this, ContactListAdapter.ContactActionItem.MENU)
        } else {
            ContactListAdapter(this, ContactListAdapter.ContactActionItem.REMOVE)
        }
    }

    /**
     * The add-contact button opens the edit screen with `true` as the second argument, alongside
     * the same list item that the toolbar edit action passes.
     */
    private fun setListeners() {
        b_template_text_action.setOnClickListener {
            showTemplateTextEditDialog()
        }
        eds_place_text.setOnClickListener {
            openMapWithLocation()
        }
        ees_btn_add_contact.setOnClickListener {
            navigateToScreen(
                EventDetailsFragmentDirections
                    .actionEventDetailsFragmentToEventEditFragment(eventShortItem, true)
            )
        }
    }

    /**
     * Does nothing until a full event has loaded, which never happens for events that are not the
     * user's own, or when the event has no text coordinates.
     */
    private fun openMapWithLocation() {
        if (!::event.isInitialized)
            return
        val geo = event.getTextCoordinates() ?: return
        requireContext().openSystemMapScreen(geo)
    }

    /**
     * The dialog is prefilled with the current template text. Save writes the edited text into the
     * loaded `event` object and hands it to the view model, while Cancel only dismisses the
     * dialog.
     */
    private fun showTemplateTextEditDialog() {

        val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.CustomTimePickerDialog))
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_layout_template_text, null)
        val inputText = dialogView.findViewById<EditText>(R.id.et_template_description)
        if (!event.templateText.isNullOrEmpty())
            inputText.setText(event.templateText)

        builder.setPositiveButton(resources.getString(R.string.dialog_positive_button_save))
        {_ : DialogInterface, _ : Int ->
            event.templateText = inputText.text.toString()
            model.saveEvent(event)
        }
        builder.setNegativeButton(resources.getString(R.string.dialog_negative_button_cancel)){
            dialog: DialogInterface, _ : Int -> dialog.cancel()
        }
        builder.setView(dialogView)
        builder.show()
    }

    /**
     * Hides each action whose channel is unavailable. Call and SMS need a phone number, and email
     * needs an address. Each messenger needs both a number stored under its key in `contact.apps`
     * and that app installed. For example, if `apps` holds only a Telegram number and Telegram is
     * installed, Telegram is the only messenger item left.
     */
    private fun showPopupMenu(contact: Contact, menuIconView: View) {
        val contactActionHelper = ContactActionHelper(requireActivity())

        val popup = PopupMenu(menuIconView.context, menuIconView)

        popup.menuInflater.inflate(R.menu.contact_action_list_item, popup.menu)
        if (!contactActionHelper.isPhoneNumberExist(contact)) {
            popup.menu.findItem(R.id.menu_call_contact).isVisible = false
            popup.menu.findItem(R.id.menu_sms_contact).isVisible = false
        }
        if (!contactActionHelper.isEmailExist(contact)) {
            popup.menu.findItem(R.id.menu_email_contact).isVisible = false
        }
        val apps = contact.apps
        val telegramNumber = apps?.get(AppsFieldTypes.TELEGRAM.key)
        val whatsappNumber = apps?.get(AppsFieldTypes.WHATSAPP.key)
        val viberNumber = apps?.get(AppsFieldTypes.VIBER.key)
        if (!apps.isNullOrEmpty()) {
            if (telegramNumber.isNullOrEmpty() || !requireContext().isAppExist(
                    AppsPackages.TELEGRAM.packagePath
                )
            ) {
                popup.menu.findItem(R.id.menu_telegram_contact).isVisible = false
            }
            if (whatsappNumber.isNullOrEmpty() || !requireContext().isAppExist(
                    AppsPackages.WHATSAPP.packagePath
                )
            ) {
                popup.menu.findItem(R.id.menu_whatsapp_contact).isVisible = false
            }
            if (viberNumber.isNullOrEmpty() || !requireContext().isAppExist(
                    AppsPackages.VIBER.packagePath
                )
            ) {
                popup.menu.findItem(R.id.menu_viber_contact).isVisible = false
            }
        } else {
            popup.menu.findItem(R.id.menu_telegram_contact).isVisible = false
            popup.menu.findItem(R.id.menu_whatsapp_contact).isVisible = false
            popup.menu.findItem(R.id.menu_viber_contact).isVisible = false
        }

        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_call_contact -> contactActionHelper.actionCall(contact)
                R.id.menu_email_contact -> contactActionHelper.actionMail(contact)
                R.id.menu_sms_contact -> contactActionHelper.actionSMS(contact)
                R.id.menu_remove_contact -> model.removeContactFromEvent(contact.id, event)
                // Each messenger message uses the event's template text as its body. An empty
                // string stands in for a missing number, although that item is hidden in that
                // case.
                R.id.menu_telegram_contact -> contactActionHelper.sendTelegramMessage(event.templateText, telegramNumber ?: "")
                R.id.menu_whatsapp_contact -> contactActionHelper.sendWhatsappMessage(event.templateText, whatsappNumber ?: "")
                R.id.menu_viber_contact -> contactActionHelper.sendViberMessage(event.templateText, viberNumber ?: "")
            }
            true
        }
        popup.show()
    }


    /**
     * The adapter's type, fixed by the date check in `bindContactsAdapter`, decides whether the
     * icon opens the popup or removes the contact straight away.
     */
    override fun onMenuClick(contact: Contact, menuIconView: View) {
        if (adapter.contactType == ContactListAdapter.ContactActionItem.MENU) {
            showPopupMenu(contact, menuIconView)
        }

        if (adapter.contactType == ContactListAdapter.ContactActionItem.REMOVE) {
            model.removeContactFromEvent(contact.id, event)
        }
    }

    /**
     * Tapping a row opens that contact's details, passing only its id.
     */
    override fun onItemClick(contact: Contact) {
        navigateToScreen(
            EventDetailsFragmentDirections
                .actionEventDetailsFragmentToContactDetailsFragment(contact.id)
        )
    }
}
