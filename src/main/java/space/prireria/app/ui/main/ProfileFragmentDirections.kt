/*
 * Holds the navigation directions used from the profile screen. The first five functions wrap
 * fixed action IDs that take no arguments. The rest forward to MainScreensDirections, so global
 * destinations use the same call style. The private constructor leaves the companion functions as
 * the only way in.
 */
package space.prireria.app.ui.main

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import space.prireria.app.MainScreensDirections
import space.prireria.app.R
import space.prireria.data.models.EventListItem

class ProfileFragmentDirections private constructor() {
    companion object {
        fun actionProfileFragmentToThemeSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_profileFragment_to_themeSettingsFragment)

        fun actionProfileFragmentToCalendarSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_profileFragment_to_calendarSettingsFragment)

        fun actionProfileFragmentToAccountDetailsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_profileFragment_to_accountDetailsFragment)

        fun actionProfileFragmentToNotificationsSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_profileFragment_to_notificationsSettingsFragment)

        fun actionProfileFragmentToContactsSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_profileFragment_to_contactsSettingsFragment)

        /**
         * With no arguments, this opens the editor with no event and with isToContactChooser set
         * to false.
         */
        fun actionGlobalEventEditFragment(shortEvent: EventListItem? = null, isToContactChooser: Boolean = false): NavDirections =
            MainScreensDirections.actionGlobalEventEditFragment(shortEvent, isToContactChooser)

        fun actionGlobalContactDetailsFragment(contactId: String): NavDirections =
            MainScreensDirections.actionGlobalContactDetailsFragment(contactId)

        fun actionGlobalEventDetailsFragment(eveniShortItem: EventListItem) =
            MainScreensDirections.actionGlobalEventDetailsFragment(eveniShortItem)

        fun actionGlobalSplashFragment() = MainScreensDirections.actionGlobalSplashFragment()

        /**
         * Passes day, month and year unchanged and in that order, so callers must match this
         * argument order.
         */
        fun actionGlobalEventsListFragment(day: Int, month: Int, year: Int) =
            MainScreensDirections.actionGlobalEventsListFragment(day, month, year)

        fun actionGlobalAboutSettingsFragment(isOnboarding: Boolean = false) =
            MainScreensDirections.actionGlobalAboutSettingsFragment(isOnboarding)

        fun actionGlobalSubscriptionFragment() =
            MainScreensDirections.actionGlobalSubscriptionFragment()
    }
}
