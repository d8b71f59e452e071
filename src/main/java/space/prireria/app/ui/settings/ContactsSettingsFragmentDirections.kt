/*
 * Supplies navigation actions for the contacts settings screen: a local action to the
 * hidden-contacts list, and a pass-through to the global subscription action. The private
 * constructor leaves only the companion functions usable.
 */
package space.prireria.app.ui.settings

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import space.prireria.app.NavGraphDirections
import space.prireria.app.R

class ContactsSettingsFragmentDirections private constructor() {
  companion object {
    fun actionContactsSettingsFragmentToContactHiddenListFragment(): NavDirections = 
        ActionOnlyNavDirections(R.id.action_contactsSettingsFragment_to_contactHiddenListFragment)

    fun actionGlobalSubscriptionFragment(): NavDirections = NavGraphDirections.actionGlobalSubscriptionFragment()
  }
}
