/*
 * Lets the subscription screen be reached through the graph-wide global action; the class itself
 * cannot be instantiated.
 */
package space.prireria.app.ui.billing

import androidx.navigation.NavDirections
import space.prireria.app.NavGraphDirections

class SubscriptionFragmentDirections private constructor() {
  companion object {
    fun actionGlobalSubscriptionFragment(): NavDirections =
        NavGraphDirections.actionGlobalSubscriptionFragment()
  }
}
