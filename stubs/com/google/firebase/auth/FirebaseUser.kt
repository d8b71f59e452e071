// Stand-in for Firebase Auth's FirebaseUser: the signed-in account of the stand-in FirebaseAuth.
// Profile, e-mail and phone changes and provider links are kept in the account (and its file).
// Every call answers with a served gms Task that is already complete.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException

class FirebaseUser internal constructor(private val account: Account) : UserInfo {

    override val uid: String
        get() = account.uid

    override val providerId: String
        get() = FIREBASE_PROVIDER_ID

    override val displayName: String?
        get() = account.displayName

    override val email: String?
        get() = account.email

    override val phoneNumber: String?
        get() = account.phoneNumber

    override val photoUrl: Uri?
        get() = account.photoUrl?.let { Uri.parse(it) }

    /**
     * The "firebase" entry first, then the provider signed in with, then the linked ones.
     */
    val providerData: List<UserInfo>
        get() {
            val photo = photoUrl
            val entries = mutableListOf<UserInfo>(
                ProviderUserInfo(uid, FIREBASE_PROVIDER_ID, displayName, email, phoneNumber, photo),
                ProviderUserInfo(
                    if (account.signInProvider == PhoneAuthProvider.PROVIDER_ID) phoneNumber ?: uid else email ?: uid,
                    account.signInProvider, displayName, email, phoneNumber, photo
                )
            )
            account.linkedProviders.forEach { (providerId, name) ->
                entries.add(ProviderUserInfo(uid, providerId, name, email, phoneNumber, photo))
            }
            return entries
        }

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> = answer {
        AccountBook.update(account) {
            if (request.displayNameSet) it.displayName = request.displayName
            if (request.photoUriSet) it.photoUrl = request.photoUri?.toString()
        }
        null
    }

    /**
     * No recent sign-in is checked here; Firebase Auth fails updateEmail with
     * FirebaseAuthRecentLoginRequiredException when the last sign-in is too old.
     */
    fun updateEmail(email: String): Task<Void> = answer {
        if (!EMAIL_PATTERN.matches(email)) throw FirebaseException("The email address is badly formatted.")
        if (AccountBook.isEmailUsedByOther(email, uid)) {
            // A plain FirebaseException here, while Firebase Auth reports an address taken by
            // another account with FirebaseAuthUserCollisionException.
            throw FirebaseException(EMAIL_IN_USE)
        }
        AccountBook.update(account) { it.email = email }
        null
    }

    fun updatePhoneNumber(credential: PhoneAuthCredential): Task<Void> = answer {
        val phoneNumber = PhoneAuthProvider.verifiedPhoneNumber(credential)
        if (AccountBook.isPhoneUsedByOther(phoneNumber, uid)) {
            throw FirebaseException("This credential is already associated with a different user account.")
        }
        AccountBook.update(account) {
            it.phoneNumber = phoneNumber
            if (it.signInProvider != PhoneAuthProvider.PROVIDER_ID) {
                it.linkedProviders[PhoneAuthProvider.PROVIDER_ID] = phoneNumber
            }
        }
        null
    }

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = answer {
        val providerId = credential.provider
        if (providerId == account.signInProvider || account.linkedProviders.containsKey(providerId)) {
            throw FirebaseException("User has already been linked to the given provider.")
        }
        val credentialEmail = credential.email
        if (credentialEmail != null && AccountBook.isEmailUsedByOther(credentialEmail, uid)) {
            throw FirebaseException(EMAIL_IN_USE)
        }
        AccountBook.update(account) {
            it.linkedProviders[providerId] = credential.name ?: credentialEmail ?: it.displayName ?: it.email
        }
        AuthResult(this)
    }

    fun unlink(providerId: String): Task<AuthResult> = answer {
        if (!account.linkedProviders.containsKey(providerId)) {
            throw FirebaseException("User was not linked to an account with the given provider.")
        }
        AccountBook.update(account) { it.linkedProviders.remove(providerId) }
        AuthResult(this)
    }

    /**
     * The task is completed, or failed with what the block throws, before it is returned, whereas
     * the real FirebaseUser tasks finish later, once the Firebase server answers.
     */
    private fun <T> answer(block: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        try {
            source.setResult(block())
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    companion object {
        private const val FIREBASE_PROVIDER_ID = "firebase"
        private const val EMAIL_IN_USE = "The email address is already in use by another account."
        private val EMAIL_PATTERN = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    }
}

/**
 * Stand-in for Firebase Auth's AuthResult: the user a link or unlink left.
 */
class AuthResult internal constructor(val user: FirebaseUser?)
