/*
 * Builds an EventDetailsViewModel from a Koin scope, resolving the events and contacts
 * repositories by type; values passed as definition parameters are ignored.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.event.EventDetailsViewModel

internal object EventDetailsViewModelDefinition : (Scope, DefinitionParameters) -> EventDetailsViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): EventDetailsViewModel = scope.run {
        EventDetailsViewModel(
            eventsRepository = get(),
            contactsRepository = get()
        )
    }
}
