/*
 * Wraps SettingsRepository's contact-sync flags: whether to ask the user, whether sync is allowed,
 * and the stored answer.
 */
package space.prireria.app.ui.main

import androidx.lifecycle.ViewModel
import space.prireria.data.repositories.SettingsRepository

class SyncViewModel(private val settingsRepository: SettingsRepository) : ViewModel() {

    /**
     * Returns true until the settings record that the user was asked.
     */
    fun needAskSync(): Boolean = !settingsRepository.isAskedSyncContacts()

    fun isSyncAllowed(): Boolean = settingsRepository.isNeedSyncContacts()

    fun setSyncDecision(value: Boolean) {
        settingsRepository.setSyncContactOnDevice(value)
    }
}
