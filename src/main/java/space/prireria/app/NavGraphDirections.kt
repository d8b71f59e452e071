/*
 * Exposes the global subscription action as an argument-free NavDirections, which
 * MainScreensDirections forwards to.
 */
package space.prireria.app

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

class NavGraphDirections private constructor() {
    companion object {
        fun actionGlobalSubscriptionFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_global_subscriptionFragment)
    }
}
