package space.prireria.data.repositories

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import space.prireria.data.models.Profile
import space.prireria.logger.Logger

/**
 * The signed-in user's account: the profile stored in Firestore under profiles/{userId}, the
 * subscription state kept on the device per user, and signing out.
 */
class AccountRepository(context: Context, private val userHolder: UserHolder) {

    companion object {
        private const val PROFILES_COLLECTION_NAME = "profiles"
        private const val PREFERENCES_ACCOUNT_FILE = "account"
        private const val SUBSCRIPTION_KEY = "subscription_active_"
    }

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_ACCOUNT_FILE, Context.MODE_PRIVATE)
    private val profile = MutableLiveData<Profile>()

    private fun profileDocument(userId: String): DocumentReference =
        db.collection(PROFILES_COLLECTION_NAME).document(userId)

    /**
     * Loads the stored profile into the returned LiveData; it emits null when the user has no
     * stored profile yet.
     */
    fun getProfile(): LiveData<Profile> {
        userHolder.id?.let { loadProfile(it) }
        return profile
    }

    private fun loadProfile(userId: String) {
        profileDocument(userId).get()
            .addOnSuccessListener {
                profile.postValue(it.toObject(Profile::class.java))
            }.addOnFailureListener {
                Logger.e(it)
            }
    }

    fun createProfile(newProfile: Profile, userId: String) {
        profileDocument(userId).set(newProfile, SetOptions.merge())
            .addOnSuccessListener {
                profile.postValue(newProfile)
            }.addOnFailureListener {
                Logger.e(it)
            }
    }

    fun updateDisplayName(name: String) = updateField(Profile.FIELD_NAME, name)

    fun updateEmail(email: String) = updateField(Profile.FIELD_EMAIL, email)

    fun updatePhoneNumber(phoneNumber: String) = updateField(Profile.FIELD_PHONE_NUMBER, phoneNumber)

    fun updateAvatarUrl(avatarUrl: String?) = updateField(Profile.FIELD_AVATAR_URL, avatarUrl)

    /**
     * Merges one field into the stored profile (creating it when missing), then reloads it.
     */
    private fun updateField(field: String, value: String?) {
        val userId = userHolder.id ?: return
        profileDocument(userId).set(mapOf(Profile.FIELD_ID to userId, field to value), SetOptions.merge())
            .addOnSuccessListener {
                loadProfile(userId)
            }.addOnFailureListener {
                Logger.e(it)
            }
    }

    /**
     * Cheap enough for the main thread. Without a user nothing is subscribed.
     */
    fun isSubscriptionActive(): Boolean =
        userHolder.id?.let { preferences.getBoolean(SUBSCRIPTION_KEY + it, false) } ?: false

    fun userSubscribed(isActive: Boolean) {
        userHolder.id?.let { preferences.edit().putBoolean(SUBSCRIPTION_KEY + it, isActive).apply() }
    }

    fun logOut() {
        FirebaseAuth.getInstance().signOut()
        profile.postValue(null)
    }
}
