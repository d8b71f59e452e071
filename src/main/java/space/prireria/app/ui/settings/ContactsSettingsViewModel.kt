/*
 * Exposes contact counts and the contact sync settings to the contacts settings screen. Both
 * counts are mapped from the repository's allContacts LiveData, so they update whenever it emits.
 * The sync flag and last sync date are read and written directly through the settings repository.
 */
package space.prireria.app.ui.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import space.prireria.data.repositories.ContactsRepository
import space.prireria.data.repositories.SettingsRepository

class ContactsSettingsViewModel(private val contactsRepository: ContactsRepository,
                                private val settingsRepository: SettingsRepository) : ViewModel() {

  /**
   * Every read of this property creates a new mapped LiveData over the same source.
   */
  val allContactsCount : LiveData<Int>
    get() = Transformations.map(contactsRepository.allContacts) {
      it.size
    }

  val hiddenContactsCount : LiveData<Int>
    get() = Transformations.map(contactsRepository.allContacts) {
      // Only entries whose isHidden is exactly true are counted, so null counts as not hidden. An
      // empty collection yields 0.
      var count = 0
      if(it.isNotEmpty())
        it.forEach{ item -> if(item.value.isHidden == true) ++count}
      count
    }

  var isNeedSyncDevice : Boolean
    get() = settingsRepository.isNeedSyncContacts()
    set(value) = settingsRepository.setSyncContactOnDevice(value)

  fun clearLastSyncDate() {
    settingsRepository.setLastContactSyncDate(0)
  }

  fun removeAllContacts() = contactsRepository.removeAllContacts()
}
