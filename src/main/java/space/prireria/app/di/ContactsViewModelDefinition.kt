/*
 * Builds a ContactsViewModel from a Koin scope, resolving its contacts repository by type and
 * ignoring any definition parameters passed in.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.contacts.ContactsViewModel

internal object ContactsViewModelDefinition : (Scope, DefinitionParameters) -> ContactsViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ContactsViewModel = scope.run {
        ContactsViewModel(
            contactsRepository = get()
        )
    }
}
