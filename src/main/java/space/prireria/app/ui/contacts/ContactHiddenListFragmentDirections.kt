/*
 * Builds the navigation requests that leave the hidden contacts list. The companion returns a
 * private NavDirections holding the contact id, and the global subscription route is delegated to
 * NavGraphDirections.
 */
package space.prireria.app.ui.contacts

import android.os.Bundle
import androidx.navigation.NavDirections
import space.prireria.app.NavGraphDirections
import space.prireria.app.R

class ContactHiddenListFragmentDirections private constructor() {
  companion object {
    fun actionContactHiddenListFragmentToContactDetailsFragment(contactId: String):
        NavDirections = ActionContactHiddenListFragmentToContactDetailsFragment(contactId)

    fun actionGlobalSubscriptionFragment(): NavDirections =
        NavGraphDirections.actionGlobalSubscriptionFragment()
  }

  private data class ActionContactHiddenListFragmentToContactDetailsFragment(
    val contactId: String
  ) : NavDirections {
    override fun getActionId(): Int =
        R.id.action_contactHiddenListFragment_to_contactDetailsFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The key "contactId" must match the name under which the details screen reads its argument.
      result.putString("contactId", this.contactId)
      return result
    }
  }
}
