package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.main.ProfileViewModel

/**
 * Each get() resolves by its constructor parameter's type and throws when none is registered.
 */
internal object ProfileViewModelDefinition : Function2<Scope, DefinitionParameters, ProfileViewModel> {
    override fun invoke(p1: Scope, p2: DefinitionParameters) = ProfileViewModel(
        accountRepository = p1.get(),
        application = p1.get()
    )
}
