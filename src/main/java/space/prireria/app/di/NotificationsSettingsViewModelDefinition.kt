/*
 * Creates a NotificationsSettingsViewModel for Koin, with its settings repository resolved from
 * the scope by type.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.settings.NotificationsSettingsViewModel

internal object NotificationsSettingsViewModelDefinition : Function2<Scope, DefinitionParameters, NotificationsSettingsViewModel> {
    /**
     * Definition parameters are accepted to match the Function2 shape but are never used.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = NotificationsSettingsViewModel(
        settingsRepository = scope.get()
    )
}
