/*
 * Lists hidden contacts through BaseContactsFragment, set up with the REMOVE item action and
 * HIDDEN visibility. Tapping a row's menu icon unhides that contact through the shared contacts
 * model. Tapping the row itself opens the details screen, with the contact's id as the only
 * argument.
 */
package space.prireria.app.ui.contacts

import android.os.Bundle
import android.view.View
import space.prireria.app.R
import space.prireria.app.extentions.navigateToScreen
import space.prireria.data.models.Contact

class ContactHiddenListFragment : BaseContactsFragment(
    ContactListAdapter.ContactActionItem.REMOVE,
    ContactListAdapter.ContactVisibility.HIDDEN,
    true
) {

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setupToolbar(R.string.contact_chooser_empty_title, R.drawable.ic_arrow_left)
  }

  override fun onMenuClick(contact: Contact, menuIconView: View) {
    modelContacts.unHideContact(contact)
  }

  override fun onItemClick(contact: Contact) {
    navigateToScreen(
        ContactHiddenListFragmentDirections.actionContactHiddenListFragmentToContactDetailsFragment(
            contact.id))
  }
}
