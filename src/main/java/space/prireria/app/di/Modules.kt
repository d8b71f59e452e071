/*
 * Declares the app's Koin modules. commonComponents provides one shared GlobalExceptionBus and a
 * coroutine exception handler that logs every uncaught coroutine failure and forwards
 * RuntimeExceptions to that bus. database builds one Room CalendarDatabase from the Koin-provided
 * Context, and exposes its country, holiday and language DAOs as singletons taken from it.
 * viewModelsModule registers the screen view models through their definition objects.
 */
package space.prireria.app.di

import android.content.Context
import androidx.room.Room
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import space.prireria.data.database.CalendarDatabase
import space.prireria.logger.Logger

/**
 * Common components, which are needs anywhere
 */
val commonComponents = module {
    /**
     * Global Exception handler bridge
     */
    single { GlobalExceptionBus() }

    /**
     * Global coroutine exception handler, registered under CoroutineExceptionHandler, the type its
     * users ask for
     */
    single<CoroutineExceptionHandler> {
        // The bus is resolved once, when the handler is created, so the handler and anything else
        // that gets GlobalExceptionBus share the same singleton.
        val bus = get<GlobalExceptionBus>()
        // Keyed by CoroutineExceptionHandler, so coroutines find this element in their context
        // under the standard handler key.
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                Logger.e(exception)
                // Only RuntimeException subclasses reach the bus. For example, an
                // IllegalStateException is logged and posted, while an IOException or an Error is
                // only logged.
                if (exception is RuntimeException) {
                    bus.postValue(exception)
                }
            }
        }
    }
}

/**********
 *
 * DATABASE
 *
 */
val database = module {
    // One database instance per Koin container. Resolving it requires a Context to be available
    // from Koin, and each DAO definition below reuses this instance.
    single {
        Room.databaseBuilder(
            get<Context>(),
            CalendarDatabase::class.java,
            "calendar-database"
        ).build()
    }

    /**
     * Country DAO
     */
    single { get<CalendarDatabase>().countries() }

    /**
     * Holiday DAO
     */
    single { get<CalendarDatabase>().holidays() }

    /**
     * Language DAO
     */
    single { get<CalendarDatabase>().languages() }
}


/**********
 *
 * REPOSITORY
 *
 */
val repositoryModule = module(moduleDeclaration = RepositoryModule)

/**********
 *
 * UI
 *
 */
val viewModelsModule = module {
    // Each definition object supplies the factory Koin uses to build that view model on request.
    viewModel(definition = AccountDetailsViewModelDefinition)
    viewModel(definition = CalendarSettingsViewModelDefinition)
    viewModel(definition = CalendarViewModelDefinition)
    viewModel(definition = ContactDetailsViewModelDefinition)
    viewModel(definition = ContactsSettingsViewModelDefinition)
    viewModel(definition = ContactsViewModelDefinition)
    viewModel(definition = EventChooserViewModelDefinition)
    viewModel(definition = EventDetailsViewModelDefinition)
    viewModel(definition = EventEditViewModelDefinition)
    viewModel(definition = EventsByDateListViewModelDefinition)
    viewModel(definition = MainActivityViewModelDefinition)
    viewModel(definition = MainViewModelDefinition)
    viewModel(definition = NotificationsSettingsViewModelDefinition)
    viewModel(definition = ProfileViewModelDefinition)
    viewModel(definition = SplashViewModelDefinition)
    viewModel(definition = SubscriptionViewModelDefinition)
    viewModel(definition = SyncViewModelDefinition)
    viewModel(definition = ThemeSettingsViewModelDefinition)
}
