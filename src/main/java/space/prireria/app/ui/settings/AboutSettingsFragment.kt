/*
 * Shows the about screen, whose three settings items lead to the calendar, notification and theme
 * settings, and adapts its toolbar to how the screen was opened. onCreateView inflates the layout.
 * onViewCreated then wires the item clicks and reads the isOnboarding argument. When it is true, a
 * next-only menu leads to the main screens; otherwise the toolbar gets the about title.
 */
package space.prireria.app.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import space.prireria.app.R
import space.prireria.app.customview.SettingsItemView
import space.prireria.app.extentions.navigateToScreen
import space.prireria.app.ui.BaseFragment

class AboutSettingsFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.about_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setListeners calls requireView, so it only works once onCreateView has returned the
        // view.
        setListeners()
        // If the arguments are null, an empty Bundle is used, so fromBundle returns isOnboarding =
        // false and the toolbar branch runs.
        if (AboutSettingsFragmentArgs.fromBundle(arguments ?: Bundle()).isOnboarding) {
            addNextButton()
        } else {
            setupToolbar(R.string.profile_about)
        }
    }

    private fun addNextButton() {
        // The lambda returns true only for action_next and false for any other menu item.
        setToolbarMenu(R.menu.next_only_menu) { item ->
            when (item.itemId) {
                R.id.action_next -> {
                    goToMainScreen()
                    true
                }
                else -> false
            }
        }
    }

    private fun goToMainScreen() {
        navigateToScreen(AboutSettingsFragmentDirections.actionAboutSettingsFragmentToMainScreens())
    }

    private fun setListeners() {
        requireView().findViewById<SettingsItemView>(R.id.about_screen_settings_calendar_item)
            .setOnClickListener {
                navigateToScreen(AboutSettingsFragmentDirections.actionAboutSettingsFragmentToCalendarSettingsFragment())
            }
        requireView().findViewById<SettingsItemView>(R.id.about_screen_settings_notification_item)
            .setOnClickListener {
                navigateToScreen(AboutSettingsFragmentDirections.actionAboutSettingsFragmentToNotificationsSettingsFragment())
            }
        requireView().findViewById<SettingsItemView>(R.id.about_screen_settings_theme_item)
            .setOnClickListener {
                navigateToScreen(AboutSettingsFragmentDirections.actionAboutSettingsFragmentToThemeSettingsFragment())
            }
    }
}
