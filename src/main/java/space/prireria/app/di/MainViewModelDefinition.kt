package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.main.MainViewModel

/**
 * Also resolves the exception handler by type, so the scope must supply one.
 */
internal object MainViewModelDefinition : Function2<Scope, DefinitionParameters, MainViewModel> {
    override fun invoke(p1: Scope, p2: DefinitionParameters) = MainViewModel(
        eventsRepository = p1.get(),
        calendarRepository = p1.get(),
        coroutineExceptionHandler = p1.get(),
        userSettings = p1.get(),
    )
}
