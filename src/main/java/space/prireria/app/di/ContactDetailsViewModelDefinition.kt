package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.contacts.ContactDetailsViewModel

/**
 * Builds the view model with both repositories taken from the Koin scope by type.
 */
internal object ContactDetailsViewModelDefinition : Function2<Scope, DefinitionParameters, ContactDetailsViewModel> {
    override fun invoke(p1: Scope, p2: DefinitionParameters) = ContactDetailsViewModel(
        contactsRepository = p1.get(),
        eventsRepository = p1.get(),
    )

}
