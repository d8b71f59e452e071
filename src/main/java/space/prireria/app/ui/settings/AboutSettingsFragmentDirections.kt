/*
 * Supplies the navigation targets the about screen can request. Each local factory wraps one
 * action id in an ActionOnlyNavDirections that carries no arguments, and the subscription target
 * is delegated to the graph-wide NavGraphDirections.
 */
package space.prireria.app.ui.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import space.prireria.app.NavGraphDirections
import space.prireria.app.R

/**
 * The private constructor means callers can only use the companion factories.
 */
class AboutSettingsFragmentDirections private constructor() {
    companion object {
        fun actionGlobalSubscriptionFragment(): NavDirections =
            NavGraphDirections.actionGlobalSubscriptionFragment()

        fun actionAboutSettingsFragmentToThemeSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_aboutSettingsFragment_to_themeSettingsFragment)

        fun actionAboutSettingsFragmentToNotificationsSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_aboutSettingsFragment_to_notificationsSettingsFragment)

        fun actionAboutSettingsFragmentToCalendarSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_aboutSettingsFragment_to_calendarSettingsFragment)

        /**
         * AboutSettingsFragment uses this only from its onboarding next button; the three other
         * local actions serve the settings items.
         */
        fun actionAboutSettingsFragmentToMainScreens(): NavDirections =
            ActionOnlyNavDirections(R.id.action_aboutSettingsFragment_to_main_screens)
    }
}
