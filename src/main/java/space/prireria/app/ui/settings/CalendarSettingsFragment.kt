/*
 * Shows the calendar settings screen: switches that each turn one event origin type on or off,
 * plus a picker for national-holiday countries. On view creation the switches are loaded from the
 * view model, and listeners are then attached that save each toggle back through it.
 * CountriesObserver fills the shared allCountries list off the main thread and writes the summary
 * text. Tapping the countries row builds a multi-select dialog from that list, pre-checks the
 * saved codes and, on submit, saves the chosen codes and refreshes the summary.
 */
package space.prireria.app.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.abdeveloper.library.MultiSelectDialog
import com.abdeveloper.library.MultiSelectModel

import java.util.ArrayList
import java.util.Collections

import kotlinx.android.synthetic.main.calendar_settings_fragment.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import space.prireria.app.R
import space.prireria.app.ui.BaseFragment
import space.prireria.data.models.CalendarCountry
import space.prireria.data.models.EventOriginType

class CalendarSettingsFragment : BaseFragment() {

    internal val model by viewModel<CalendarSettingsViewModel>()
    /**
     * Synchronized because CountriesObserver clears and refills it from a background coroutine
     * while click handlers on the main thread read it.
     */
    internal val allCountries = Collections.synchronizedList(mutableListOf<CalendarCountry>())
    /**
     * Items for the multi-select dialog, rebuilt from allCountries on every tap of the countries
     * row.
     */
    private val allDialogItems = ArrayList<MultiSelectModel>()
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.calendar_settings_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(R.string.profile_calendar)
        // Switch states are set before any listener exists, so loading them does not fire
        // saveCalendarType and write the same values back.
        bindData()
        setListeners()
    }

    private fun bindData() {
        s_nh_show_on_calendar.isChecked =
                model.getCalendarType(EventOriginType.NATIONAL)
        s_nh_google_calendar.isChecked =
                model.getCalendarType(EventOriginType.GOOGLE_NATIONAL)
        s_me_show_on_calendar.isChecked =
                model.getCalendarType(EventOriginType.MY_EVENTS)
        s_me_facebook.isChecked =
                model.getCalendarType(EventOriginType.FACEBOOK_EVENTS)
        s_b_from_contacts.isChecked =
                model.getCalendarType(EventOriginType.CONTACTS_BIRTHDAY)
        s_b_facebook.isChecked =
                model.getCalendarType(EventOriginType.FACEBOOK_BIRTHDAY)
        s_b_google_calendar.isChecked =
                model.getCalendarType(EventOriginType.GOOGLE_BIRTHDAY)
        bindCountries()
    }

    private fun setListeners() {
        ll_nh_countries.setOnClickListener {
            setCountriesData()
        }
        s_nh_show_on_calendar.setOnCheckedChangeListener { _, isChecked ->
            model.saveCalendarType(EventOriginType.NATIONAL, isChecked)
        }
        s_nh_google_calendar.setOnCheckedChangeListener { _, isChecked ->
            model.saveCalendarType(EventOriginType.GOOGLE_NATIONAL, isChecked)
        }
        s_me_show_on_calendar.setOnCheckedChangeListener { _, isChecked ->
            model.saveCalendarType(EventOriginType.MY_EVENTS, isChecked)
        }
        s_me_facebook.setOnCheckedChangeListener { _, isChecked ->
            model.saveCalendarType(EventOriginType.FACEBOOK_EVENTS, isChecked)
        }
        s_b_from_contacts.setOnCheckedChangeListener { _, isChecked ->
            model.saveCalendarType(EventOriginType.CONTACTS_BIRTHDAY, isChecked)
        }
        s_b_facebook.setOnCheckedChangeListener { _, isChecked ->
            model.saveCalendarType(EventOriginType.FACEBOOK_BIRTHDAY, isChecked)
        }
        s_b_google_calendar.setOnCheckedChangeListener { _, isChecked ->
            model.saveCalendarType(EventOriginType.GOOGLE_BIRTHDAY, isChecked)
        }
    }

    private fun bindCountries() {
        // Tied to the view's lifecycle, so results stop arriving once the view is destroyed.
        model.countryList.observe(viewLifecycleOwner, CountriesObserver(this))
    }

    private fun setCountriesData() {
        // Cleared first so that repeated taps do not append duplicate items.
        allDialogItems.clear()
        // The list's lock is held while the dialog is built from it, so a refill cannot change it
        // midway.
        synchronized(allCountries) {
            if (allCountries.isNotEmpty()) {
                allCountries.forEach {
                    // Each id is the item's position at insertion, so ids equal indices in
                    // allCountries: the third country gets id 2, which showDialog relies on for
                    // pre-selection.
                    allDialogItems.add(MultiSelectModel(allDialogItems.size, it.name ?: it.code))
                }
                showDialog()
            } else {
                // The list stays empty until a successful result has been loaded, so the dialog is
                // never opened without countries.
                showSnackbar(R.string.common_error_text)
            }
        }
    }

    private fun showDialog() {
        val dialog = MultiSelectDialog()
        // Starts with -1, which matches no item id because ids begin at 0.
        val preSelectIds = arrayListOf(-1)
        val selectedCountries = model.getCountries(EventOriginType.NATIONAL)
        // For each saved code every country is scanned, and the index of a match is added; saved
        // {"DE"} with countries [FR, DE] gives [-1, 1].
        repeat(selectedCountries.size) {
            repeat(allCountries.size) { index ->
                if (allCountries[index].code == selectedCountries.elementAt(it)){
                    preSelectIds.add(index)
                }
            }
        }

        dialog.title(resources.getString(R.string.calendar_settings_national_holidays_title))
                .titleSize(resources.getDimension(R.dimen.multi_select_dialog_text_title))
                .positiveText(resources.getString(R.string.calendar_settings_dialog_ok))
                .negativeText(resources.getString(R.string.dialog_negative_button_cancel))
                .setMinSelectionLimit(0)
                .setMaxSelectionLimit(10)
                .preSelectIDsList(preSelectIds)
                .multiSelectList(allDialogItems)
                .onSubmit(object : MultiSelectDialog.SubmitCallbackListener {
                    override fun onSelected(selectedIds: ArrayList<Int>, selectedNames: ArrayList<String>, dataString: String) {
                        val selectedCountries = mutableSetOf<String>()
                        if (selectedIds.isNotEmpty()) {
                            // Selected names are mapped back to codes by comparing them with each
                            // country's name; a name with no match adds nothing.
                            repeat(selectedNames.size) {
                                allCountries.find { country ->
                                    selectedNames[it] == country.name
                                }?.let {
                                    selectedCountries.add(it.code)
                                }
                            }
                        }
                        // With an empty selection the summary shows the no-country text and an
                        // empty set is saved.
                        setCountriesText(selectedCountries,allCountries)
                        model.saveCountries(EventOriginType.NATIONAL,selectedCountries)

                    }

                    override fun onCancel() {}
                }).show(requireFragmentManager(), "multiSelectDialog")
    }

    /**
     * Each code is looked up in the given list and shown by its name, or by its code when the name
     * is null; codes with no matching country are dropped. Called from the dialog and, on the main
     * thread, from CountriesObserver.
     */
    internal fun setCountriesText(selectCountries: Set<String>, allCountries: List<CalendarCountry>) {
        if (selectCountries.isEmpty()){
            tv_nh_countries.text =
                    resources.getString(R.string.calendar_settings_no_country_selected)
        }else{
            val selectedCountryName = mutableListOf<String>()
            selectCountries.forEach{ countryCode ->
                allCountries.find {
                    it.code == countryCode
                }?.let{
                    selectedCountryName.add(it.name ?: it.code)
                }

            }
            tv_nh_countries.text =
                    selectedCountryName.joinToString(", ")

        }
    }
}
