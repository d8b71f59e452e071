/*
 * Exposes one navigation action from this screen by delegating to the graph-wide action for the
 * subscription fragment.
 */
package space.prireria.app.ui.settings

import androidx.navigation.NavDirections

import space.prireria.app.NavGraphDirections

@Suppress("UNUSED_PARAMETER")
class CalendarSettingsFragmentDirections private constructor() {
  companion object {
    fun actionGlobalSubscriptionFragment(): NavDirections =
            NavGraphDirections.actionGlobalSubscriptionFragment()
  }
}
