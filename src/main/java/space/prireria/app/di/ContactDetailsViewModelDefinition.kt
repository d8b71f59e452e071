/*
 * Supplies a ContactDetailsViewModel to Koin by resolving its contacts and events repositories
 * from the given scope.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.contacts.ContactDetailsViewModel

internal object ContactDetailsViewModelDefinition : Function2<Scope, DefinitionParameters, ContactDetailsViewModel> {
    /**
     * The definition parameters go unused, so the view model gets no per-call arguments.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ContactDetailsViewModel(
        contactsRepository = scope.get(),
        eventsRepository = scope.get(),
    )

}
