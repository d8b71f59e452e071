/*
 * Builds an EventChooserViewModel from a Koin scope and ignores definition parameters; each of its
 * four dependencies, including the coroutine exception handler, is resolved by type when invoked.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.event.EventChooserViewModel

internal object EventChooserViewModelDefinition : (Scope, DefinitionParameters) -> EventChooserViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): EventChooserViewModel = scope.run {
        EventChooserViewModel(
            eventsRepository = get(),
            calendarRepository = get(),
            coroutineExceptionHandler = get(),
            userSettings = get()
        )
    }
}
