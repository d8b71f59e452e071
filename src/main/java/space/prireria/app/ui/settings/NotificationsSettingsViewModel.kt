/*
 * Thin layer between the settings screens and SettingsRepository: every method forwards one read
 * or write with no caching, so each read returns whatever the repository holds at that moment.
 */
package space.prireria.app.ui.settings

import androidx.lifecycle.ViewModel
import space.prireria.data.models.NotificationBeforehand
import space.prireria.data.models.NotificationsType
import space.prireria.data.repositories.SettingsRepository

class NotificationsSettingsViewModel(private val settingsRepository: SettingsRepository) : ViewModel() {

    fun saveNotificationType(type: NotificationsType, isEnabled: Boolean) {
        settingsRepository.setNotificationsTypeAvailability(type, isEnabled)
    }

    fun getNotificationType(type: NotificationsType): Boolean {
        return settingsRepository.getNotificationsTypeAvailability(type)
    }

    fun saveBeforehandTime(time: NotificationBeforehand) {
        settingsRepository.setNotificationBeforehand(time)
    }

    fun getBeforehandTime() = settingsRepository.getNotificationBeforehand()

    /**
     * The value is milliseconds since midnight as built by the fragment's picker, at most
     * 86,340,000.
     */
    fun saveNotificationTime(time: Int) {
        settingsRepository.setDefaultNotificationTime(time)
    }

    fun getNotificationTime() = settingsRepository.getDefaultNotificationTime()


}
