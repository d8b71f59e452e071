/*
 * Builds a SplashViewModel from a Koin scope and ignores definition parameters; its six
 * dependencies, including the Application instance and the user holder, are all resolved by type
 * from scope.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.splash.SplashViewModel

internal object SplashViewModelDefinition : (Scope, DefinitionParameters) -> SplashViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SplashViewModel = scope.run {
        SplashViewModel(
            userHolder = get(),
            contactsRepository = get(),
            eventsRepository = get(),
            profileRepository = get(),
            application = get(),
            settingsRepository = get()
        )
    }
}
