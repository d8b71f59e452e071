package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.MainActivityViewModel

/**
 * The parameters are ignored, so values passed when requesting this ViewModel have no effect;
 * context and globalExceptionBus must be resolvable from scope.
 */
internal object MainActivityViewModelDefinition : (Scope, DefinitionParameters) -> MainActivityViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MainActivityViewModel = scope.run {
        MainActivityViewModel(
            context = get(),
            settingsRepository = get(),
            accountRepository = get(),
            globalExceptionBus = get()
        )
    }
}
