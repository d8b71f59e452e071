/*
 * Builds a MainViewModel as a Koin definition and resolves two repositories, a coroutine exception
 * handler and user settings from the scope.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.main.MainViewModel

internal object MainViewModelDefinition : Function2<Scope, DefinitionParameters, MainViewModel> {
    /**
     * The exception handler is looked up by type like the repositories, so it also needs a
     * registration.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = MainViewModel(
        eventsRepository = scope.get(),
        calendarRepository = scope.get(),
        coroutineExceptionHandler = scope.get(),
        userSettings = scope.get(),
    )
}
