/*
 * Edits an event draft held in EventEditViewModel: on the first view creation it seeds the draft
 * from the fragment arguments, then copies the draft's fields into the form and wires listeners
 * that write each change back into the model. Date and time come from picker dialogs whose
 * callbacks update both the model and the field. The place comes from the Places autocomplete
 * activity and returns through onActivityResult. Contacts are observed from the model and shown
 * through the fragment-owned adapter, whose remove action calls back into the model; saving asks
 * the model to validate, then either pops the screen or names the empty field in a snackbar.
 */
package space.prireria.app.ui.event

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.icu.text.SimpleDateFormat
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

import java.util.Calendar
import java.util.Date

import org.koin.androidx.viewmodel.ext.android.getViewModel

import space.prireria.app.R
import space.prireria.app.customview.TimePickerDialogModifiedView
import space.prireria.app.extentions.hideKeyboard
import space.prireria.app.extentions.navigateToScreen
import space.prireria.app.helpers.SimpleTextWatcher
import space.prireria.app.ui.BaseFragment
import space.prireria.app.ui.contacts.ContactListAdapter
import space.prireria.data.extentions.isOwnEvent
import space.prireria.data.models.Contact
import space.prireria.data.models.EventListItem
import space.prireria.data.models.TimePickerIntervals

class EventEditFragment :
    BaseFragment(),
    DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener,
    ContactListAdapter.ItemClickListener {

    /**
     * Resolved through Koin on first access, so the draft lives in the fragment's ViewModel store
     * and outlasts view recreation.
     */
    private val model by lazy { getViewModel<EventEditViewModel>() }

    /**
     * The adapter belongs to the fragment, not the view, so it outlives view recreation and is
     * reattached in onViewCreated, and detached in onDestroyView so it keeps no old list alive.
     * REMOVE mode routes the row menu to onMenuClick.
     */
    private val adapter: ContactListAdapter =
        ContactListAdapter(this, ContactListAdapter.ContactActionItem.REMOVE)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.event_edit_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments are kept with the fragment, so the DRAFT_INIT_KEY flag stored in them survives
        // returning from the contact chooser; without it the draft would be re-initialised and
        // unsaved edits lost.
        if (arguments == null) {
            arguments = Bundle()
        }
        if (arguments?.getBoolean(DRAFT_INIT_KEY) != true) {
            // Jumps straight to the contact chooser, but the draft is still initialised below, so
            // returning lands on a prepared form.
            if (arguments?.get("isToContactChooser") == true) {
                navigateToScreen(
                    EventEditFragmentDirections.actionEventEditFragmentToContactChooserFragment()
                )
            }
            val shortEvent = arguments?.getParcelable<EventListItem>("shortEvent")
            // No event gives a fresh draft; an own event with a non-empty id is loaded by id; any
            // other item, such as another user's event or one without an id, is handed over as the
            // object itself.
            if (shortEvent == null) {
                model.initDraft(null)
            } else if (shortEvent.id.isNotEmpty() && shortEvent.isOwnEvent()) {
                model.initDraft(shortEvent.id)
            } else {
                model.initDraft(shortEvent)
            }
            arguments?.putBoolean(DRAFT_INIT_KEY, true)
            // Passed even when the argument is absent, in which case it is null.
            val contactId = arguments?.getString("contactId")
            model.addContactToEvent(contactId)
        }
        if (arguments?.containsKey(EVENT_DATE_KEY) == true) {
            requireView().findViewById<EditText>(R.id.ees_date_input).setText(
                SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(
                    arguments?.getInt(
                        EVENT_DATE_KEY
                    )
                ), TextView.BufferType.EDITABLE
            )
        }
        setupToolbar(R.string.event_create_screen_title, R.drawable.ic_arrow_left)
        // Only action_save is consumed; any other item returns false so it stays unhandled here.
        setToolbarMenu(R.menu.save_only_menu) { item ->
            when (item.itemId) {
                R.id.action_save -> {
                    saveEvent()
                    return@setToolbarMenu true
                }
            }
            false
        }
        // Order matters: the adapter is attached before bindValues registers the observer, so the
        // first emission lands in a live list, and setListeners runs last, so the initial setText
        // calls do not go through the text watchers and write back into the model.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.ees_contacts_list_view)
        recyclerView.adapter = adapter
        bindValues()
        bindLocation()
        setListeners()
    }

    override fun onDestroyView() {
        // The view still exists here because super runs afterwards.
        requireView().findViewById<RecyclerView>(R.id.ees_contacts_list_view).adapter = null
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            AUTOCOMPLETE_REQUEST_CODE -> {
                // A cancelled or failed search changes neither the model nor the field; the model
                // gets the whole Place, while the field shows only its name.
                if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                    val place = Autocomplete.getPlaceFromIntent(data)
                    model.savePlace(place)
                    requireView().findViewById<EditText>(R.id.ees_place_button).setText(place.name)
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    private fun bindValues() {
        bindDate(model.date)
        requireView().findViewById<EditText>(R.id.ees_title_input).setText(model.title)
        requireView().findViewById<EditText>(R.id.ees_place_button).setText(model.place)
        requireView().findViewById<EditText>(R.id.ees_description_input)
            .setText(model.description)
        requireView().findViewById<EditText>(R.id.ees_time_input).setText(model.time)
        // Any value other than "annual" or "month", null included, selects the once button.
        when (model.type) {
            "annual" -> requireView().findViewById<ToggleButton>(R.id.ees_rb_annual).isChecked = true
            "month" -> requireView().findViewById<ToggleButton>(R.id.ees_rb_month).isChecked = true
            else -> requireView().findViewById<ToggleButton>(R.id.ees_rb_once).isChecked = true
        }
        // Null or any unknown value selects "no reminder".
        when (model.reminder) {
            "3_days" -> requireView().findViewById<ToggleButton>(R.id.ees_beforehand_rb_3_days).isChecked =
                true
            "week" -> requireView().findViewById<ToggleButton>(R.id.ees_beforehand_rb_1_week).isChecked =
                true
            "day" -> requireView().findViewById<ToggleButton>(R.id.ees_beforehand_rb_1_day).isChecked =
                true
            else -> requireView().findViewById<ToggleButton>(R.id.ees_beforehand_rb_no).isChecked =
                true
        }
        // Tied to viewLifecycleOwner, so it stops with the view; a null or empty list picks the
        // "not added" heading.
        model.contacts.observe(viewLifecycleOwner, Observer {
            val resourceId = when {
                it.isNullOrEmpty() -> R.string.event_add_contact_not_added
                else -> R.string.event_add_contact_added
            }
            requireView().findViewById<TextView>(R.id.ees_contacts_added_title).setText(resourceId)
            bindContacts(it)
        })
    }

    private fun bindContacts(contacts: Collection<Contact>) {
        adapter.setItems(contacts)
    }

    private fun setListeners() {
        requireView().findViewById<EditText>(R.id.ees_title_input).addTextChangedListener(
            SimpleTextWatcher { model.title = it ?: "" }
        )
        requireView().findViewById<EditText>(R.id.ees_description_input).addTextChangedListener(
            SimpleTextWatcher { model.description = it }
        )
        requireView().findViewById<EditText>(R.id.ees_place_button).setOnClickListener {
            openGoogleFindingLocations()
        }
        requireView().findViewById<EditText>(R.id.ees_date_input).setOnClickListener {
            hideKeyboard()
            showDatePicker(it.context)
        }
        requireView().findViewById<EditText>(R.id.ees_time_input).setOnClickListener {
            hideKeyboard()
            showTimePicker(it.context)
        }
        requireView().findViewById<RadioGroup>(R.id.ees_rb_group).setOnCheckedChangeListener { radioGroup, i ->
            for (j in 0 until radioGroup.childCount) {
                val view = radioGroup.getChildAt(j) as ToggleButton
                view.isChecked = view.id == i
            }
            // Any id other than annual or month maps to "once".
            val value = when (i) {
                R.id.ees_rb_annual -> "annual"
                R.id.ees_rb_month -> "month"
                else -> "once"
            }
            model.type = value
        }
        // A click is routed through the group's check so that the listener above runs, clears the
        // siblings and updates the model. The click has already toggled the button, and the group
        // skips an id it holds, so a tap on the selected one would leave it unchecked: it is
        // checked again first.
        requireView().findViewById<ToggleButton>(R.id.ees_rb_once).setOnClickListener {
            (it as ToggleButton).isChecked = true
            requireView().findViewById<RadioGroup>(R.id.ees_rb_group).check(it.id)
        }
        requireView().findViewById<ToggleButton>(R.id.ees_rb_month).setOnClickListener {
            (it as ToggleButton).isChecked = true
            requireView().findViewById<RadioGroup>(R.id.ees_rb_group).check(it.id)
        }
        requireView().findViewById<ToggleButton>(R.id.ees_rb_annual).setOnClickListener {
            (it as ToggleButton).isChecked = true
            requireView().findViewById<RadioGroup>(R.id.ees_rb_group).check(it.id)
        }
        requireView().findViewById<RadioGroup>(R.id.ees_beforehand_notification_group)
            .setOnCheckedChangeListener { radioGroup, i ->
                for (j in 0 until radioGroup.childCount) {
                    val view = radioGroup.getChildAt(j) as ToggleButton
                    view.isChecked = view.id == i
                }
                // The "no" button and any unknown id map to a null reminder.
                val value = when (i) {
                    R.id.ees_beforehand_rb_3_days -> "3_days"
                    R.id.ees_beforehand_rb_1_week -> "week"
                    R.id.ees_beforehand_rb_1_day -> "day"
                    else -> null
                }
                model.reminder = value
            }
        requireView().findViewById<ToggleButton>(R.id.ees_beforehand_rb_no).setOnClickListener {
            (it as ToggleButton).isChecked = true
            requireView().findViewById<RadioGroup>(R.id.ees_beforehand_notification_group)
                .check(it.id)
        }
        requireView().findViewById<ToggleButton>(R.id.ees_beforehand_rb_1_day).setOnClickListener {
            (it as ToggleButton).isChecked = true
            requireView().findViewById<RadioGroup>(R.id.ees_beforehand_notification_group)
                .check(it.id)
        }
        requireView().findViewById<ToggleButton>(R.id.ees_beforehand_rb_3_days)
            .setOnClickListener {
                (it as ToggleButton).isChecked = true
                requireView().findViewById<RadioGroup>(R.id.ees_beforehand_notification_group)
                    .check(it.id)
            }
        requireView().findViewById<ToggleButton>(R.id.ees_beforehand_rb_1_week)
            .setOnClickListener {
                (it as ToggleButton).isChecked = true
                requireView().findViewById<RadioGroup>(R.id.ees_beforehand_notification_group)
                    .check(it.id)
            }
        // Returning from the chooser keeps the draft thanks to the DRAFT_INIT_KEY flag.
        requireView().findViewById<Button>(R.id.ees_btn_add_contact).setOnClickListener {
            navigateToScreen(
                EventEditFragmentDirections.actionEventEditFragmentToContactChooserFragment()
            )
        }
    }

    private fun bindLocation() {
        // Places is set up once per process, with the key read from resources, before the place
        // field can launch autocomplete.
        if (!Places.isInitialized()) {
            Places.initialize(requireContext().applicationContext, resources.getString(R.string.api_key))
        }
    }

    private fun openGoogleFindingLocations() {
        // Only id, name and coordinates are requested from the autocomplete result.
        val fields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
            .build(requireContext())
        startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
    }

    private fun showDatePicker(c: Context) {
        // Opens on the draft's date or on today; Calendar's zero-based month matches what
        // DatePickerDialog expects.
        val calendar = model.date ?: Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val dpd = DatePickerDialog(c, R.style.CustomTimePickerDialog, this, year, month, day)
        val datePicker = dpd.datePicker
        // Days before now are disabled in the picker.
        datePicker.minDate = Date().time
        dpd.show()
    }

    private fun showTimePicker(c: Context) {
        // The pair holds the hour first and the minute second.
        val res = model.getTimePair()
        TimePickerDialogModifiedView(
            c, R.style.CustomTimePickerDialog, this, res.first, res.second,
            TimePickerIntervals.TIME_PICKER_INTERVAL_15.value, true
        ).show()
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // The field is refilled from model.time, so it shows the model's formatting rather than
        // the raw picker values.
        model.setTime(hourOfDay, minute)
        requireView().findViewById<EditText>(R.id.ees_time_input).setText(model.time)
    }

    private fun saveEvent() {
        // Only success, EMPTY_TITLE and EMPTY_DATE are handled; any other failure shows nothing.
        val fieldError = model.saveEvent()
        when {
            fieldError.isSuccess -> {
                // On success the snackbar is shown and the keyboard hidden before the screen is
                // popped.
                showSnackbar(R.string.event_saved_successful)
                hideKeyboard()
                popThis()
            }
            fieldError.data == EventEditViewModel.FieldError.EMPTY_TITLE ->
                showSnackbar(R.string.event_empty_title)
            fieldError.data == EventEditViewModel.FieldError.EMPTY_DATE ->
                showSnackbar(R.string.event_empty_date)
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // The calendar keeps the current time of day and is used only for display; the model
        // receives the raw parts, so picking 5 March 2024 passes year 2024, month 2 and day 5.
        val calendar = Calendar.getInstance()
        calendar.set(year, month, dayOfMonth)
        bindDate(calendar)
        model.setDate(year, month, dayOfMonth)
    }

    /**
     * Null clears the field; otherwise the date is shown in the default locale's date format.
     */
    private fun bindDate(date: Calendar?) {
        if (date == null) {
            requireView().findViewById<EditText>(R.id.ees_date_input).setText(null)
        } else
            requireView().findViewById<EditText>(R.id.ees_date_input).setText(java.text.SimpleDateFormat.getDateInstance().format(date.time))
    }

    override fun onItemClick(contact: Contact) {
        // do nothing
    }

    override fun onMenuClick(contact: Contact, menuIconView: View) {
        // In REMOVE mode the row menu removes the contact, and the list then refreshes through the
        // contacts observer.
        model.removeContactFromEvent(contact)
    }

    companion object {
        /**
         * Matched in onActivityResult to pick out the autocomplete result.
         */
        private const val AUTOCOMPLETE_REQUEST_CODE = 1
        private const val DRAFT_INIT_KEY = "initDraft"
        private const val EVENT_DATE_KEY = "eventDate"
    }
}
