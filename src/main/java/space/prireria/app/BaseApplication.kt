/*
 * Sets up the process at launch. It starts Koin with four modules, initialises time-zone data and
 * the logger, then pulls the contacts and events repositories from the container to start their
 * syncs. It also schedules the contacts and calendar workers and clears any notifications left
 * over. initDi must run before initRepos because it assigns the lateinit container, and restartDI
 * swaps the same modules out and back in at runtime.
 */
package space.prireria.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import com.jakewharton.threetenabp.AndroidThreeTen
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import space.prireria.app.di.commonComponents
import space.prireria.app.di.database
import space.prireria.app.di.repositoryModule
import space.prireria.app.di.viewModelsModule
import space.prireria.app.workers.SyncCalendarWorker
import space.prireria.app.workers.SyncContactsWorker
import space.prireria.data.repositories.ContactsRepository
import space.prireria.data.repositories.EventsRepository
import space.prireria.logger.Logger

class BaseApplication : Application() {

    /**
     * Assigned only in initDi; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var koinInstance: KoinApplication

    override fun onCreate() {
        super.onCreate()
        initDi()
        AndroidThreeTen.init(applicationContext)
        Logger.init(null)
        initRepos()
        SyncContactsWorker.startWork(this,true)
        SyncCalendarWorker.startWork(this,true)
        closeAllNotifications()
    }

    private fun initRepos() {
        koinInstance.koin.get<ContactsRepository>().syncLocalContacts()
        val events =  koinInstance.koin.get<EventsRepository>()
        events.syncEventsLocal()
        // Local events sync is started before the remote one.
        events.syncEventsRemote()
    }

    private fun initDi() {
        koinInstance = startKoin {
            androidContext(this@BaseApplication)
            modules(
                listOf(
                    commonComponents,
                    database,
                    repositoryModule,
                    viewModelsModule
                )
            )
        }
    }

    /**
     * Unloads then reloads the same four modules, so the objects they define are built anew on the
     * next lookup.
     */
    fun restartDI() {
        koinInstance.unloadModules(
            listOf(
                commonComponents,
                database,
                repositoryModule,
                viewModelsModule
            )
        )
        koinInstance.modules(
            listOf(
                commonComponents,
                database,
                repositoryModule,
                viewModelsModule
            )
        )
    }

    private fun closeAllNotifications() {
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
        } catch (e: Exception){
            Logger.e(e)
        }
    }
}
