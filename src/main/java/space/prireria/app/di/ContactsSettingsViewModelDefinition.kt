/*
 * Creates a ContactsSettingsViewModel for Koin from two repositories resolved from the scope, and
 * ignores any definition parameters.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.settings.ContactsSettingsViewModel

internal object ContactsSettingsViewModelDefinition : Function2<Scope, DefinitionParameters, ContactsSettingsViewModel> {
    /**
     * Each get() call takes its type from the constructor parameter it fills, so both repositories
     * must be registered.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ContactsSettingsViewModel(
        contactsRepository = scope.get(),
        settingsRepository = scope.get()
    )
}
