/*
 * Builds a CalendarViewModel as a Koin definition function and takes all three constructor
 * arguments from the scope by their declared types.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.main.CalendarViewModel

internal object CalendarViewModelDefinition : Function2<Scope, DefinitionParameters, CalendarViewModel> {
    /**
     * Each scope.get() takes its type from the named parameter it fills, so an unregistered type
     * makes resolution throw.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = CalendarViewModel(
        eventRepository = scope.get(),
        calendarRepository = scope.get(),
        userSettings = scope.get(),
    )
}
