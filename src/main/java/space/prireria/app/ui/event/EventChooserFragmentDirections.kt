/*
 * Exposes the graph's global action to the subscription screen; the private constructor leaves
 * only the companion function usable.
 */
package space.prireria.app.ui.event

import androidx.navigation.NavDirections

import space.prireria.app.NavGraphDirections

class EventChooserFragmentDirections private constructor() {
    companion object {
        fun actionGlobalSubscriptionFragment(): NavDirections = NavGraphDirections.actionGlobalSubscriptionFragment()
    }
}
