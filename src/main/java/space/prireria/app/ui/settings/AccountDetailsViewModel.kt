/*
 * Edits the signed-in user's account in two stores. Each update first changes the Firebase Auth
 * user, and only when that task succeeds does it copy the new value into AccountRepository;
 * failures are logged through Timber. The profile LiveData is taken from the repository once for
 * each ViewModel instance. createEmptyProfile builds a repository profile from whatever the
 * Firebase user currently holds. Each method reads currentUser at call time, so when no user is
 * signed in the updates do nothing.
 */
package space.prireria.app.ui.settings

import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.UserProfileChangeRequest

import space.prireria.data.models.Profile
import space.prireria.data.repositories.AccountRepository

import timber.log.Timber

class AccountDetailsViewModel(
    private val accountRepository: AccountRepository
) : ViewModel() {

    private val firebaseAuth = FirebaseAuth.getInstance()

    /**
     * Loaded once; the screen reads it again on every edit, which must not reload the profile.
     */
    val profile: LiveData<Profile> = accountRepository.getProfile()

    fun updateDisplayName(newName: String) {
        val user = firebaseAuth.currentUser
        user?.updateProfile(
            UserProfileChangeRequest.Builder()
                .setDisplayName(newName)
                .build()
        )?.addOnSuccessListener {
            accountRepository.updateDisplayName(newName)
        }
            ?.addOnFailureListener {
                Timber.e(it)
            }
    }

    /**
     * The credential is what Firebase verifies, while the separate phoneNumber string is what gets
     * stored in the repository.
     */
    fun updatePhoneNumber(auth: PhoneAuthCredential, phoneNumber: String) {
        val user = firebaseAuth.currentUser
        user?.updatePhoneNumber(auth)
            ?.addOnSuccessListener {
                accountRepository.updatePhoneNumber(phoneNumber)
            }
            ?.addOnFailureListener {
                Timber.e(it)
            }
    }

    fun updateEmailAddress(email: String) {
        val user = firebaseAuth.currentUser
        user?.updateEmail(email)
            ?.addOnSuccessListener {
                accountRepository.updateEmail(email)
            }
            ?.addOnFailureListener {
                Timber.e(it)
            }
    }

    /**
     * A null URL passes a null photo Uri to the change request and, on success, stores null in the
     * repository.
     */
    fun updateAvatarUrl(newAvatarUrl: String?) {
        val user = firebaseAuth.currentUser
        user?.updateProfile(
            UserProfileChangeRequest.Builder()
                .setPhotoUri(newAvatarUrl?.let { Uri.parse(it) })
                .build()
        )
            ?.addOnSuccessListener {
                accountRepository.updateAvatarUrl(newAvatarUrl)
            }
            ?.addOnFailureListener {
                Timber.e(it)
            }
    }

    fun createEmptyProfile(){

        val firebaseUser = firebaseAuth.currentUser
        // With no signed-in user, the id falls back to an empty string and every field below is
        // null.
        val profileId = firebaseUser?.uid ?: ""

        val avatarUrl = firebaseUser?.photoUrl?.toString()
        val email = firebaseUser?.email
        val displayName = firebaseUser?.displayName
        val phoneNumber = firebaseUser?.phoneNumber

        val profile = Profile(
            uid = profileId,
            name = displayName,
            avatarUrl = avatarUrl,
            phoneNumber = phoneNumber,
            email = email
        )

        // The same uid serves as both the profile's own uid and the id it is stored under.
        accountRepository.createProfile(profile, profileId)
    }
}
