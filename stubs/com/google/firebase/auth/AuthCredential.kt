// Stand-in for Firebase Auth's AuthCredential, GoogleAuthProvider, FacebookAuthProvider and
// EmailAuthProvider: a provider id with what the provider's token tells about the account.
// A Google ID token is a JWT whose payload may carry "email" and "name"; a Facebook access token
// carries neither.
package com.google.firebase.auth

import org.json.JSONObject

open class AuthCredential internal constructor(
    val provider: String,
    internal val email: String? = null,
    internal val name: String? = null
)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        require(idToken != null || accessToken != null) { "Must specify an idToken or an accessToken." }
        val payload = idToken?.split('.')?.takeIf { it.size == 3 }?.let {
            try {
                JSONObject(String(java.util.Base64.getUrlDecoder().decode(it[1])))
            } catch (e: Exception) {
                null
            }
        }
        return AuthCredential(
            PROVIDER_ID,
            payload?.optString("email")?.ifEmpty { null },
            payload?.optString("name")?.ifEmpty { null }
        )
    }
}

object FacebookAuthProvider {
    const val PROVIDER_ID = "facebook.com"

    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential(PROVIDER_ID)
}

object EmailAuthProvider {
    const val PROVIDER_ID = "password"
}
