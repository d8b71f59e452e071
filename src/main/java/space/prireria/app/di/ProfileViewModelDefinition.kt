/*
 * Builds a ProfileViewModel for Koin from an account repository and an application object, both
 * fetched from the scope.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.main.ProfileViewModel

internal object ProfileViewModelDefinition : Function2<Scope, DefinitionParameters, ProfileViewModel> {
    /**
     * The application is resolved by type, so it must be registered in the scope.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ProfileViewModel(
        accountRepository = scope.get(),
        application = scope.get()
    )
}
