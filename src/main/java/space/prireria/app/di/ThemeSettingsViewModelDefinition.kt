/*
 * Builds a ThemeSettingsViewModel for Koin and gives it the settings repository resolved from the
 * scope.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.settings.ThemeSettingsViewModel

internal object ThemeSettingsViewModelDefinition : Function2<Scope, DefinitionParameters, ThemeSettingsViewModel> {
    /**
     * No definition parameters are read, so construction depends only on that one registration.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ThemeSettingsViewModel(
        settingsRepository = scope.get()
    )
}
