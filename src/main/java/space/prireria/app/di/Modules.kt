package space.prireria.app.di

import android.content.Context
import androidx.room.Room
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.koin.dsl.module
import space.prireria.app.helpers.FirebaseAuthUserHolder
import space.prireria.data.database.CalendarDatabase
import space.prireria.data.repositories.AccountRepository
import space.prireria.data.repositories.ContactsRepository
import space.prireria.data.repositories.EventsRepository
import space.prireria.data.repositories.UserHolder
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
     * Global coroutine exception handler
     */
    single {
        val bus = get<GlobalExceptionBus>()
        // Keyed by CoroutineExceptionHandler's key, so coroutines that carry this element in their
        // context route uncaught failures here.
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                Logger.e(exception)
                // Only runtime exceptions reach the bus; any other throwable is logged and goes no
                // further.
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
    // A single Room instance is shared; "calendar-database" is the on-disk file name, so renaming
    // it opens a new, empty database.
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
val repositoryModule = module {
    // Registered under the UserHolder type, so any get() asking for UserHolder receives this
    // implementation.
    single<UserHolder> { FirebaseAuthUserHolder() }

    /**
     * Account Repository
     */
    single { AccountRepository(get(), get()) }

    /**
     * Events Repository
     */
    single {
        // Each get() is resolved by its parameter type and needs a matching definition in a loaded
        // module.
        EventsRepository(
            get(),
            get(),
            get()
        )
    }

    /**
     * Contacts Repository
     */
    single {
        ContactsRepository(get(), get(), get())
    }
}

/**********
 *
 * UI
 *
 */
val viewModelsModule = module {
}
