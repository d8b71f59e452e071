/*
 * Gives the account details screen only the graph-wide subscription target, which it delegates to
 * NavGraphDirections.
 */
package space.prireria.app.ui.settings

import androidx.navigation.NavDirections

import space.prireria.app.NavGraphDirections

class AccountDetailsFragmentDirections private constructor() {
    companion object {
        fun actionGlobalSubscriptionFragment(): NavDirections =
            NavGraphDirections.actionGlobalSubscriptionFragment()
    }
}
