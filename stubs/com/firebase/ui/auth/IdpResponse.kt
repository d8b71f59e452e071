// Stand-in for FirebaseUI Auth's IdpResponse: reading the host's answer to the sign-in intent
// (see AuthUI.kt) signs its account in with the FirebaseAuth stand-in. isNewUser is true only the
// first time that account ever signs in. Reading the same result again gives the same response.
package com.firebase.ui.auth

import android.content.Intent
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider

class IdpResponse private constructor(
    val email: String?,
    val phoneNumber: String?,
    val providerType: String,
    val isNewUser: Boolean
) {

    companion object {
        private const val EXTRA_IS_NEW_USER = "isNewUser"

        /**
         * Null when the sign-in screen gave no account (cancelled).
         */
        @JvmStatic
        fun fromResultIntent(resultIntent: Intent?): IdpResponse? {
            val data = resultIntent ?: return null
            val email = data.getStringExtra(AuthUI.EXTRA_EMAIL)?.trim()?.ifEmpty { null }
            val phone = data.getStringExtra(AuthUI.EXTRA_PHONE)?.trim()?.ifEmpty { null }
            if (email == null && phone == null) return null
            val providerType = if (email != null) EmailAuthProvider.PROVIDER_ID else PhoneAuthProvider.PROVIDER_ID
            val isNewUser = if (data.hasExtra(EXTRA_IS_NEW_USER)) {
                data.getBooleanExtra(EXTRA_IS_NEW_USER, false)
            } else {
                FirebaseAuth.getInstance()
                    .signInAccount(email, if (email == null) phone else null, data.getStringExtra(AuthUI.EXTRA_NAME), providerType)
                    .also { data.putExtra(EXTRA_IS_NEW_USER, it) }
            }
            return IdpResponse(email, phone, providerType, isNewUser)
        }
    }
}
