/*
 * Runs a four-page onboarding pager that moves forward only through its next button, with two
 * interruptions on the way. Moving onto page 1 first asks for national holiday countries when none
 * are saved. Moving onto page 2 first asks whether to sync contacts, which may lead to a contacts
 * permission request. Each of these paths later re-enters the page-advance logic. A view-model
 * observer fills the country list asynchronously, the selection dialog reads it, and moving past
 * the last page replaces this screen with the about-settings destination.
 */
package space.prireria.app.ui.splash

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.abdeveloper.library.MultiSelectDialog
import com.abdeveloper.library.MultiSelectModel
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import kotlinx.android.synthetic.main.on_boarding_fragment.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import space.prireria.app.R
import space.prireria.app.extentions.isContactsPermissionGranted
import space.prireria.app.helpers.ZoomOutPageTransformer
import space.prireria.app.ui.BaseFragment
import space.prireria.app.ui.main.SyncViewModel
import space.prireria.app.ui.settings.CalendarSettingsViewModel
import space.prireria.app.workers.SyncContactsWorker
import space.prireria.data.models.CalendarCountry
import space.prireria.data.models.EventOriginType
import space.prireria.logger.Logger

class OnBoardingFragment : BaseFragment() {

    /**
     * Lazy so requireActivity() is only called once the fragment is attached, on first use in
     * onViewCreated.
     */
    private val adapter: ScreenSlidePagerAdapter by lazy { ScreenSlidePagerAdapter(requireActivity(), getScreens()) }
    private val modelSync: SyncViewModel by viewModel()
    private val calendarSettingsViewModel: CalendarSettingsViewModel by viewModel()
    /**
     * Filled by the countryList observer and read when the country dialog opens; it stays empty
     * until a successful result arrives.
     */
    private val allCountries = Collections.synchronizedList(mutableListOf<CalendarCountry>())
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.on_boarding_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().obs_pager.adapter = adapter
        requireView().obs_bubbles.setViewPager(requireView().obs_pager)
        requireView().obs_pager.setPageTransformer(ZoomOutPageTransformer())
        // Lets the bubble indicator follow changes to the adapter's item set.
        adapter.registerAdapterDataObserver(requireView().obs_bubbles.adapterDataObserver)
        requireView().obs_next.setOnClickListener { nextScreen() }
        // The button label is switched here rather than in nextScreen, so it also updates for page
        // changes made through setCurrentItem.
        requireView().obs_pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                checkLastSubStates(position)
            }
        })
        // With swiping off, every page change goes through nextScreen, so its dialogs cannot be
        // skipped.
        requireView().obs_pager.setUserInputEnabled(false)
        bindCountries()
    }

    /**
     * Works out the target page from the current one: with pages 0..3, reaching index 2 always
     * goes through the sync dialog, and reaching index 1 goes through the country dialog only when
     * that dialog is shown.
     */
    private fun nextScreen() {
        val next = requireView().obs_pager.currentItem + 1
        // Returning here leaves the move to a dialog button or the permission result, and both
        // later call nextClicked with this index.
        if (next == CONTACTS_SCREEN_TRIGGER_INDEX) {
            askSyncNecessity()
            return
        }
        if (next == COUNTRIES_SCREEN_TRIGGER_INDEX) {
           // needToAskCountries is true only when the dialog was actually opened; its submit then
           // calls nextScreen again.
           if (needToAskCountries()) return
        }
        nextClicked(next)
    }

    /**
     * Returns true when the move must wait for a dialog; false lets the pager advance, which also
     * happens when national countries are already saved.
     */
    private fun needToAskCountries(): Boolean {
        val countries = calendarSettingsViewModel.getCountries(EventOriginType.NATIONAL)
        if (countries.isNullOrEmpty()) return showCountryDialog()
        return false
    }

    /**
     * Returns false without showing anything while the country list is still empty, so onboarding
     * goes on without a choice.
     */
    private fun showCountryDialog(): Boolean {
        val countries = ArrayList<MultiSelectModel>()
        // Ids are the positions 0, 1, 2, and so on, and a country with no name is labelled by its
        // code.
        if (allCountries.isNotEmpty()) {
            allCountries.forEach { country ->
                countries.add(MultiSelectModel(countries.size, country.name ?: country.code))
            }
        }
        if (countries.isEmpty()) return false

        // The user must pick one or two countries before submitting.
        val dialog = MultiSelectDialog()
            .title(resources.getString(R.string.calendar_settings_national_holidays_title))
            .titleSize(resources.getDimension(R.dimen.multi_select_dialog_text_title))
            .positiveText(resources.getString(R.string.calendar_settings_dialog_ok))
            .negativeText(resources.getString(R.string.dialog_negative_button_cancel))
            .setMinSelectionLimit(1)
            .setMaxSelectionLimit(2)
            .multiSelectList(countries)
            .onSubmit(object : MultiSelectDialog.SubmitCallbackListener {
                // Maps each chosen label back to a code by comparing it with country names; the
                // first match wins, and the set drops duplicates.
                override fun onSelected(selectedIds: ArrayList<Int>, selectedNames: ArrayList<String>, dataString: String) {
                    val selectedCountries = mutableSetOf<String>()
                    if (selectedIds.isNotEmpty()) {
                        for (i in selectedNames.indices) {
                            for (country in allCountries) {
                                if (selectedNames[i] == country.name) {
                                    selectedCountries.add(country.code)
                                    break
                                }
                            }
                        }
                    }
                    // Reports the choice in a snackbar before it is saved.
                    setCountriesText(selectedCountries, allCountries)
                    calendarSettingsViewModel.saveCountries(EventOriginType.NATIONAL, selectedCountries)
                    // Runs the advance check again; with countries now saved, needToAskCountries
                    // returns false and the pager moves to page 1.
                    nextScreen()
                }

                // Cancelling leaves the pager on its current page.
                override fun onCancel() { }
            })
        dialog.show(requireFragmentManager(), "multiSelectDialog")
        return true
    }

    /**
     * Looks up each selected code in the full list and shows the names joined by commas, or a
     * no-selection message when the set is empty.
     */
    private fun setCountriesText(selectCountries: Set<String>, allCountries: List<CalendarCountry>) {
        if (selectCountries.isEmpty()) {
            showSnackbar(R.string.calendar_settings_no_country_selected)
        } else {
            val countries = mutableListOf<String>()
            selectCountries.forEach { selectedCountry ->
                allCountries.firstOrNull { country -> country.code == selectedCountry }?.let { country ->
                    countries.add(country.name ?: country.code)
                }
            }
            showSnackbar(countries.joinToString(", "))
        }
    }

    /**
     * The observation is bound to the view lifecycle, so updates stop once the view is destroyed.
     */
    private fun bindCountries() {
        calendarSettingsViewModel.countryList.observe(viewLifecycleOwner, Observer {
            if (it.isSuccess) {
                // A failed result leaves the previous list as it was.
                allCountries.clear()
                allCountries.addAll(it.data ?: emptyList())
                // Each name is replaced by the display name of its country code as the default
                // locale renders it, so the same code reads differently under different device
                // languages.
                val language = Locale.getDefault().language
                allCountries.forEach { country ->
                    country.name = Locale(language, country.code).getDisplayCountry()
                }
            }
        })
    }

    /**
     * With four pages, a target of 4 (one past the last page) leaves onboarding, and any smaller
     * target just selects that page.
     */
    private fun nextClicked(target: Int) {
        val count = adapter.getItemCount()
        Logger.d("target = $target, total = $count")
        when (target == count) {
            true -> navigateToMain()
            false -> requireView().obs_pager.setCurrentItem(target)
        }
    }

    /**
     * With four pages, selecting page 3 shows the create label and selecting page 2 shows the next
     * label; other pages keep the label already set.
     */
    private fun checkLastSubStates(newPosition: Int) {
        when {
            newPosition + 1 == adapter.getItemCount() -> requireView().obs_next.setText(R.string.obs_create_button)
            newPosition + 2 == adapter.getItemCount() -> requireView().obs_next.setText(R.string.obs_next_button)
        }
    }

    /**
     * The order here decides which pages the trigger indices 1 and 2 refer to.
     */
    private fun getScreens(): List<OnBoardingPage> {
        return listOf(
                OnBoardingPage(
                        R.drawable.image_onboarding_slide_manage,
                        R.string.obs_manage_title,
                        R.string.obs_manage_description
                ),
                OnBoardingPage(
                        R.drawable.image_onboarding_slide_target,
                        R.string.obs_target_title,
                        R.string.obs_target_description
                ),
                OnBoardingPage(
                        R.drawable.image_onboarding_slide_notification,
                        R.string.obs_notification_title,
                        R.string.obs_notification_description
                ),
                OnBoardingPage(
                        R.drawable.image_onboarding_slide_create,
                        R.string.obs_create_title,
                        R.string.obs_create_description
                )
        )
    }

    /**
     * Each page is a new slide fragment built from its page data.
     */
    private inner class ScreenSlidePagerAdapter(activity: FragmentActivity, private val items: List<OnBoardingPage>) :
            FragmentStateAdapter(activity) {

        override fun getItemCount() = items.size

        override fun createFragment(position: Int): Fragment = OnboardingSlideFragment.newInstance(items[position])
    }

    /**
     * Pops this fragment inclusively so that back does not return to onboarding, and passes the
     * onboarding flag to the about-settings screen.
     */
    private fun navigateToMain() {
        val navOptions = NavOptions.Builder()
                .setPopUpTo(R.id.onBoardingFragment, true)
                .build()
        findNavController().navigate(
                R.id.action_onBoardingFragment_to_aboutSettingsFragment,
                Bundle().apply { putBoolean(ONBOARDING_ABOUT_ARGS, true) },
                navOptions
        )
    }

    /**
     * A missing permission is requested and onRequestPermissionsResult later advances the pager;
     * an already granted one advances it at once.
     */
    private fun checkContactsPermission() {
        val context = activity ?: return
        when (context.isContactsPermissionGranted()) {
            false -> {
                // Both branches make the same request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_CONTACTS)) {
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), CONTACTS_REQUEST_CODE)
                } else {
                    // The sync question the user just agreed to stands as the rationale.
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), CONTACTS_REQUEST_CODE)
                }
            }
            true -> nextClicked(CONTACTS_SCREEN_TRIGGER_INDEX)
        }
    }

    /**
     * Does nothing when the fragment is detached; each button records the sync decision in
     * modelSync and, directly or after the permission flow, moves to page 2.
     */
    private fun askSyncNecessity() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity ?: return)
        builder.setTitle(R.string.ask_sync_dialog_title)
        builder.setMessage(R.string.ask_sync_dialog_message)
        builder.setPositiveButton(R.string.ask_sync_dialog_need, DialogInterface.OnClickListener { _, _ ->
            checkContactsPermission()
            modelSync.setSyncDecision(true)
        })
        builder.setNegativeButton(R.string.ask_sync_dialog_cancel, DialogInterface.OnClickListener { _, _ ->
            nextClicked(CONTACTS_SCREEN_TRIGGER_INDEX)
            modelSync.setSyncDecision(false)
        })

        builder.show()
    }

    /**
     * Any answer to the contacts request advances to page 2, whatever was granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            CONTACTS_REQUEST_CODE -> nextClicked(CONTACTS_SCREEN_TRIGGER_INDEX)
        }
        when (requestCode) {
            CONTACTS_REQUEST_CODE -> {
                // An empty result means the request was interrupted; then, as on a denial, sync
                // is not started.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSync()
                }
            }
        }
    }

    /**
     * Starts contact syncing through the worker with false as its flag, and does nothing without
     * an activity.
     */
    private fun startSync() {
        SyncContactsWorker.startWork(activity ?: return, false)
    }

    companion object {
        private const val ONBOARDING_ABOUT_ARGS = "is_onboarding"
        private const val CONTACTS_REQUEST_CODE = 11
        /**
         * Page indices that can only be reached through the sync and country dialogs; they depend
         * on the order in getScreens.
         */
        private const val CONTACTS_SCREEN_TRIGGER_INDEX = 2
        private const val COUNTRIES_SCREEN_TRIGGER_INDEX = 1
    }
}
