/*
 * Registers the data-layer repositories as Koin singletons on the given module. Each get() is
 * resolved by constructor parameter type when the singleton is first requested, so declaration
 * order here does not constrain which repositories can depend on which.
 */
package space.prireria.app.di

import org.koin.core.module.Module
import space.prireria.app.helpers.FirebaseAuthUserHolder
import space.prireria.data.network.CalendarificNetworkRepository
import space.prireria.data.repositories.AccountRepository
import space.prireria.data.repositories.CalendarRepository
import space.prireria.data.repositories.ContactsRepository
import space.prireria.data.repositories.EventsRepository
import space.prireria.data.repositories.RemoteConfigRepository
import space.prireria.data.repositories.SettingsRepository
import space.prireria.data.repositories.UserHolder

internal object RepositoryModule : (Module) -> Unit {
    override fun invoke(module: Module): Unit = module.run {
        // Bound to the UserHolder type, so get() calls that ask for a UserHolder receive this
        // implementation.
        single<UserHolder> { FirebaseAuthUserHolder() }
        single { AccountRepository(get(), get()) }
        single { EventsRepository(get(), get(), get()) }
        single { ContactsRepository(get(), get(), get()) }
        single { SettingsRepository(get(), get()) }
        single { RemoteConfigRepository() }
        single { CalendarificNetworkRepository() }
        single { CalendarRepository(get(), get(), get(), get(), get()) }
    }
}
