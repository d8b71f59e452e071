/*
 * Thin ViewModel for the profile screen: profile LiveData, subscription state and logout all go
 * through AccountRepository.
 */
package space.prireria.app.ui.main

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import space.prireria.app.BaseApplication
import space.prireria.data.models.Profile
import space.prireria.data.repositories.AccountRepository

class ProfileViewModel(private val accountRepository: AccountRepository, private val application: Application) : ViewModel() {
    fun getProfile(): LiveData<Profile> {
        return accountRepository.getProfile()
    }

    /**
     * DI is restarted only when the application is a BaseApplication, and only after the
     * repository has logged out.
     */
    fun logOut() {
        accountRepository.logOut()
        (application as? BaseApplication)?.restartDI()
    }

    fun isSubscriptionActive(): Boolean = accountRepository.isSubscriptionActive()
}
