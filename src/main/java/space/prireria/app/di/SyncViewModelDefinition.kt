/*
 * Builds a SyncViewModel from a Koin scope, resolving only the settings repository by type;
 * definition parameters are ignored.
 */
package space.prireria.app.di

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import space.prireria.app.ui.main.SyncViewModel

internal object SyncViewModelDefinition : (Scope, DefinitionParameters) -> SyncViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SyncViewModel = scope.run {
        SyncViewModel(
            settingsRepository = get()
        )
    }
}
