/*
 * Provides an EventsByDateListViewModel to Koin and resolves the event, calendar and settings
 * repositories from the supplied scope.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.event.EventsByDateListViewModel

internal object EventsByDateListViewModelDefinition : Function2<Scope, DefinitionParameters, EventsByDateListViewModel> {
    /**
     * The three lookups run left to right in argument order, and if any type is unregistered, that
     * failure stops construction.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = EventsByDateListViewModel(
        eventRepository = scope.get(),
        calendarRepository = scope.get(),
        settingsRepository = scope.get(),
    )

}
