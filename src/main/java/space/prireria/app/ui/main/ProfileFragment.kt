/*
 * The profile tab fills its header from the view model and wires each settings row to a navigation
 * action. The profile arrives through LiveData that is observed for the view's lifecycle, so each
 * later emission redraws the name and contact line. The subscription label is read once when the
 * view is built. Logging out goes through the view model first and then sends the user to the
 * splash screen.
 */
package space.prireria.app.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import org.koin.androidx.viewmodel.ext.android.viewModel
import space.prireria.app.R
import space.prireria.app.customview.SettingsItemView
import space.prireria.app.extentions.navigateToScreen
import space.prireria.app.ui.BaseFragment

/**
 * Profile tab: shows the profile and subscription state, leads to the settings screens and logs out.
 */
class ProfileFragment : BaseFragment() {

    /**
     * Koin supplies the view model, scoped to this fragment.
     */
    private val model: ProfileViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.profile_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // No navigation icon is passed, so this tab's toolbar has no back arrow.
        setupToolbar(R.string.profile_title)

        // A null profile, such as the one posted at logout, blanks both fields. The contact line
        // prefers the e-mail and falls back to the phone number when the e-mail is null or empty.
        model.getProfile().observe(viewLifecycleOwner, Observer { profile ->
            view.findViewById<TextView>(R.id.profile_name).text = profile?.name
            view.findViewById<TextView>(R.id.profile_contact).text =
                if (profile?.email.isNullOrEmpty()) profile?.phoneNumber else profile?.email
        })
        // This is a one-off read, not an observation. A later change in subscription state shows
        // only when the view is created again.
        view.findViewById<TextView>(R.id.profile_subscription).setText(
            if (model.isSubscriptionActive()) R.string.profile_subscription_active
            else R.string.profile_subscription_free
        )
        // Listeners are attached once the view exists, and each one navigates with a generated
        // direction.
        setListeners(view)
    }

    private fun setListeners(view: View) {
        view.findViewById<TextView>(R.id.profile_subscription).setOnClickListener {
            // Global actions (subscription, about, splash) are reachable from any destination; the
            // remaining ones start from this profile destination.
            navigateToScreen(ProfileFragmentDirections.actionGlobalSubscriptionFragment())
        }
        view.findViewById<SettingsItemView>(R.id.profile_account_item).setOnClickListener {
            navigateToScreen(ProfileFragmentDirections.actionProfileFragmentToAccountDetailsFragment())
        }
        view.findViewById<SettingsItemView>(R.id.profile_calendar_item).setOnClickListener {
            navigateToScreen(ProfileFragmentDirections.actionProfileFragmentToCalendarSettingsFragment())
        }
        view.findViewById<SettingsItemView>(R.id.profile_notifications_item).setOnClickListener {
            navigateToScreen(ProfileFragmentDirections.actionProfileFragmentToNotificationsSettingsFragment())
        }
        view.findViewById<SettingsItemView>(R.id.profile_contacts_item).setOnClickListener {
            navigateToScreen(ProfileFragmentDirections.actionProfileFragmentToContactsSettingsFragment())
        }
        view.findViewById<SettingsItemView>(R.id.profile_theme_item).setOnClickListener {
            navigateToScreen(ProfileFragmentDirections.actionProfileFragmentToThemeSettingsFragment())
        }
        view.findViewById<SettingsItemView>(R.id.profile_about_item).setOnClickListener {
            navigateToScreen(ProfileFragmentDirections.actionGlobalAboutSettingsFragment())
        }
        view.findViewById<Button>(R.id.profile_log_out).setOnClickListener {
            // The session is cleared before navigating, so it is already gone when the splash
            // screen opens.
            model.logOut()
            navigateToScreen(ProfileFragmentDirections.actionGlobalSplashFragment())
        }
    }
}
