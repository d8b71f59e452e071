/*
 * Serves the splash screen. Creating it initializes the user holder, and afterwards its methods
 * write a profile, store national calendar sources and start a calendar sync, start remote event
 * and contact syncs, or report whether a user id is present.
 */
package space.prireria.app.ui.splash

import android.app.Application

import androidx.lifecycle.ViewModel

import space.prireria.app.workers.SyncCalendarWorker
import space.prireria.data.models.EventOriginType
import space.prireria.data.models.Profile
import space.prireria.data.repositories.AccountRepository
import space.prireria.data.repositories.ContactsRepository
import space.prireria.data.repositories.EventsRepository
import space.prireria.data.repositories.SettingsRepository
import space.prireria.data.repositories.UserHolder

class SplashViewModel(private val userHolder: UserHolder,
                      private val contactsRepository: ContactsRepository,
                      private val eventsRepository: EventsRepository,
                      private val profileRepository: AccountRepository,
                      private val application: Application,
                      private val settingsRepository: SettingsRepository) : ViewModel() {

    init {
        // This runs in the constructor, so the holder is initialized before isUserExist or any
        // other method reads it.
        userHolder.initialize()
    }

    fun updateUserFields(userId: String, name: String?, email: String?, phoneNumber: String?, avatarUrl: String?) {
        // Profile takes its arguments as id, name, avatarUrl, phoneNumber, email, which is not the
        // order of this method's parameters, so keep the two lists matched by position when
        // editing.
        val newUser = Profile(userId, name, avatarUrl, phoneNumber, email)
        profileRepository.createProfile(newUser, userId)
    }

    fun updateCountryList(sources: Set<String>) {
        settingsRepository.setCalendarTypeDetails(EventOriginType.NATIONAL, sources)
        SyncCalendarWorker.startWork(application, false)
    }

    fun syncData() {
        eventsRepository.syncEventsRemote()
        contactsRepository.syncRemoteContacts()
    }

    /**
     * A null id and an empty id both count as no user.
     */
    fun isUserExist(): Boolean = !userHolder.id.isNullOrEmpty()
}
