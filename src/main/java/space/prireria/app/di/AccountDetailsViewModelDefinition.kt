/*
 * Builds an AccountDetailsViewModel for Koin and resolves its single account repository by type
 * from the scope passed in.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.settings.AccountDetailsViewModel

internal object AccountDetailsViewModelDefinition : Function2<Scope, DefinitionParameters, AccountDetailsViewModel> {
    /**
     * Parameters are ignored, so no caller-supplied values reach the view model.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = AccountDetailsViewModel(
        accountRepository = scope.get()
    )
}
