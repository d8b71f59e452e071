/*
 * Passes the theme choice straight to and from SettingsRepository, with no caching or checks.
 */
package space.prireria.app.ui.settings

import androidx.lifecycle.ViewModel
import space.prireria.data.models.Themes
import space.prireria.data.repositories.SettingsRepository

class ThemeSettingsViewModel(private val settingsRepository: SettingsRepository) : ViewModel() {

    fun saveTheme(theme: Themes) {
        settingsRepository.setTheme(theme)
    }

    fun getTheme() = settingsRepository.getTheme()
}
