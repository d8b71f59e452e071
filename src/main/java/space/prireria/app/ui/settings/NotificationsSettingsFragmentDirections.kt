/*
 * Navigation directions for the notifications settings screen; its only factory forwards to the
 * graph's global subscription action.
 */
package space.prireria.app.ui.settings

import androidx.navigation.NavDirections
import space.prireria.app.NavGraphDirections

class NotificationsSettingsFragmentDirections private constructor() {
    companion object {
        fun actionGlobalSubscriptionFragment(): NavDirections = NavGraphDirections.actionGlobalSubscriptionFragment()
    }
}
