/*
 * Gives this screen the navigation graph's global action to the subscription screen; the class
 * cannot be instantiated.
 */
package space.prireria.app.ui.contacts

import androidx.navigation.NavDirections
import space.prireria.app.NavGraphDirections

class ContactChooserFragmentDirections private constructor() {
  companion object {
    fun actionGlobalSubscriptionFragment(): NavDirections =
        NavGraphDirections.actionGlobalSubscriptionFragment()
  }
}
