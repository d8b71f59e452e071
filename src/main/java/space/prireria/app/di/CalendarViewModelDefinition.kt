package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.main.CalendarViewModel

/**
 * Three repositories come from the scope, and each type must be registered there.
 */
internal object CalendarViewModelDefinition : Function2<Scope, DefinitionParameters, CalendarViewModel> {
    override fun invoke(p1: Scope, p2: DefinitionParameters) = CalendarViewModel(
        eventRepository = p1.get(),
        calendarRepository = p1.get(),
        userSettings = p1.get(),
    )
}
