package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.settings.CalendarSettingsViewModel

/**
 * The handler and application are resolved by type like the repositories, so all five must be registered.
 */
internal object CalendarSettingsViewModelDefinition : Function2<Scope, DefinitionParameters, CalendarSettingsViewModel> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = CalendarSettingsViewModel(
        settingsRepository = scope.get(),
        calendarRepository = scope.get(),
        coroutineExceptionHandler = scope.get(),
        application = scope.get(),
        accountRepository = scope.get(),
    )
}
