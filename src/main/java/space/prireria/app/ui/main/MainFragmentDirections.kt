/*
 * Gives the main screen its navigation actions by forwarding each call unchanged to
 * MainScreensDirections, so every action here is a global one. The private constructor leaves the
 * companion object as the only entry point.
 */
package space.prireria.app.ui.main

import androidx.navigation.NavDirections
import space.prireria.app.MainScreensDirections
import space.prireria.data.models.EventListItem

class MainFragmentDirections private constructor() {
  companion object {
    /**
     * The defaults here, a null event and false, are passed explicitly to the forwarded call.
     */
    fun actionGlobalEventEditFragment(shortEvent: EventListItem? = null,
        isToContactChooser: Boolean = false): NavDirections =
        MainScreensDirections.actionGlobalEventEditFragment(shortEvent, isToContactChooser)

    fun actionGlobalContactDetailsFragment(contactId: String): NavDirections =
        MainScreensDirections.actionGlobalContactDetailsFragment(contactId)

    /**
     * MainFragment.onItemClick uses this, and the EventListItem is handed on as is.
     */
    fun actionGlobalEventDetailsFragment(eveniShortItem: EventListItem): NavDirections =
        MainScreensDirections.actionGlobalEventDetailsFragment(eveniShortItem)

    fun actionGlobalSplashFragment(): NavDirections =
        MainScreensDirections.actionGlobalSplashFragment()

    /**
     * Day, month and year are forwarded without any range check in this class.
     */
    fun actionGlobalEventsListFragment(
      day: Int,
      month: Int,
      year: Int
    ): NavDirections = MainScreensDirections.actionGlobalEventsListFragment(day, month, year)

    fun actionGlobalAboutSettingsFragment(isOnboarding: Boolean = false): NavDirections =
        MainScreensDirections.actionGlobalAboutSettingsFragment(isOnboarding)

    fun actionGlobalSubscriptionFragment(): NavDirections =
        MainScreensDirections.actionGlobalSubscriptionFragment()
  }
}
