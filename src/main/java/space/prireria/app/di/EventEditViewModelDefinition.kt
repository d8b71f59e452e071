/*
 * Builds an EventEditViewModel for Koin and pulls its events and contacts repositories from the
 * scope by type.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.event.EventEditViewModel

internal object EventEditViewModelDefinition : Function2<Scope, DefinitionParameters, EventEditViewModel> {
    /**
     * A new instance is constructed on every invocation, and the parameters are never read.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = EventEditViewModel(
        eventsRepository = scope.get(),
        contactsRepository = scope.get()
    )
}
