package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.settings.CalendarSettingsViewModel

/**
 * The handler and application are resolved by type like the repositories, so all five must be registered.
 */
internal object CalendarSettingsViewModelDefinition : Function2<Scope, DefinitionParameters, CalendarSettingsViewModel> {
    override fun invoke(p1: Scope, p2: DefinitionParameters) = CalendarSettingsViewModel(
        settingsRepository = p1.get(),
        calendarRepository = p1.get(),
        coroutineExceptionHandler = p1.get(),
        application = p1.get(),
        accountRepository = p1.get(),
    )
}
