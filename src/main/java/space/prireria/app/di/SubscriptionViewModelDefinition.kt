/*
 * Supplies a SubscriptionViewModel to Koin and resolves its account repository and application
 * from the scope passed in.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.billing.SubscriptionViewModel

internal object SubscriptionViewModelDefinition : Function2<Scope, DefinitionParameters, SubscriptionViewModel> {
    /**
     * Ignores the parameters, and every call constructs a fresh view model from two scope lookups.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = SubscriptionViewModel(
        accountRepository = scope.get(),
        application = scope.get(),
    )
}
