/*
 * Serves the contact list, filtered by a search query, and changes a contact's hidden flag before
 * passing the contact to the repository for update.
 */
package space.prireria.app.ui.contacts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import space.prireria.data.models.Contact
import space.prireria.data.repositories.ContactsRepository

class ContactsViewModel(private val contactsRepository: ContactsRepository) : ViewModel() {

  fun getContacts(): LiveData<Collection<Contact>> {
    // Each new value of searchQueryLiveData switches to a fresh map over getAllContacts(). A null
    // or empty query passes all contacts through; any other query keeps contacts whose displayName
    // contains it, ignoring case, and drops contacts without a name.
    return Transformations.switchMap(
      searchQueryLiveData
    ) { query ->
      Transformations.map(contactsRepository.getAllContacts()) { contactsMap: Map<String, Contact> ->
        if (query.isNullOrEmpty()) {
          contactsMap.values
        } else {
          contactsMap.values.filter { it.displayName?.contains(query, true) == true }
        }
      }
    }
  }

  fun hideContact(contact: Contact) {
    with(contact) {
      isHidden = true
      contactsRepository.updateContact(contact)
    }
  }

  fun unHideContact(contact: Contact) {
    with(contact) {
      // null clears the hidden flag
      isHidden = null
      contactsRepository.updateContact(contact)
    }
  }

  /**
   * Writing to this LiveData re-runs the filter in getContacts.
   */
  var searchQueryLiveData: MutableLiveData<String> = MutableLiveData("")
}
