// Stand-in for FirebaseUI Auth's AuthUI (a sign-in screen): createSignInIntentBuilder()...build()
// makes an Intent with action AuthUI.SIGN_IN_ACTION and no component, which the host of a run (the
// README's start, a test) answers in place of the sign-in screen. The host answers with
//   AuthUI.resultIntentFor(email, name)   - an e-mail account (name optional), or
//   AuthUI.resultIntentForPhone(phone)    - a phone account,
// as the data of a RESULT_OK result; IdpResponse.fromResultIntent(data) then signs that account in
// (FirebaseAuth.getInstance().currentUser becomes it). The request intent carries the offered
// provider ids in the string array extra "providers".
package com.firebase.ui.auth

import android.content.Intent
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthProvider

class AuthUI private constructor() {

    fun createSignInIntentBuilder(): SignInIntentBuilder = SignInIntentBuilder()

    class SignInIntentBuilder internal constructor() {
        private var providers: List<IdpConfig> = listOf(IdpConfig.EmailBuilder().build())
        private var logo = 0
        private var tosUrl: String? = null
        private var privacyPolicyUrl: String? = null

        fun setAvailableProviders(idpConfigs: List<IdpConfig>): SignInIntentBuilder = apply {
            require(idpConfigs.isNotEmpty()) { "Must specify at least one provider" }
            providers = idpConfigs
        }

        fun setLogo(logo: Int): SignInIntentBuilder = apply { this.logo = logo }

        fun setTosAndPrivacyPolicyUrls(tosUrl: String, privacyPolicyUrl: String): SignInIntentBuilder = apply {
            this.tosUrl = tosUrl
            this.privacyPolicyUrl = privacyPolicyUrl
        }

        fun build(): Intent = Intent(SIGN_IN_ACTION)
            .putExtra(EXTRA_PROVIDERS, providers.map { it.providerId }.toTypedArray())
            .putExtra(EXTRA_LOGO, logo)
            .putExtra(EXTRA_TOS_URL, tosUrl)
            .putExtra(EXTRA_PRIVACY_POLICY_URL, privacyPolicyUrl)
    }

    class IdpConfig private constructor(val providerId: String) {
        class EmailBuilder {
            fun build(): IdpConfig = IdpConfig(EmailAuthProvider.PROVIDER_ID)
        }

        class PhoneBuilder {
            fun build(): IdpConfig = IdpConfig(PhoneAuthProvider.PROVIDER_ID)
        }

        class GoogleBuilder {
            fun build(): IdpConfig = IdpConfig(GoogleAuthProvider.PROVIDER_ID)
        }

        class FacebookBuilder {
            fun build(): IdpConfig = IdpConfig(FacebookAuthProvider.PROVIDER_ID)
        }
    }

    companion object {
        const val SIGN_IN_ACTION = "com.firebase.ui.auth.SIGN_IN"
        const val EXTRA_PROVIDERS = "providers"
        const val EXTRA_LOGO = "logo"
        const val EXTRA_TOS_URL = "tosUrl"
        const val EXTRA_PRIVACY_POLICY_URL = "privacyPolicyUrl"
        const val EXTRA_EMAIL = "email"
        const val EXTRA_PHONE = "phone"
        const val EXTRA_NAME = "name"

        private val shared by lazy { AuthUI() }

        @JvmStatic
        fun getInstance(): AuthUI = shared

        /**
         * Host helper: the result data of a sign-in with the e-mail account [email].
         */
        @JvmStatic
        @JvmOverloads
        fun resultIntentFor(email: String, name: String? = null): Intent =
            Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_NAME, name)

        /**
         * Host helper: the result data of a sign-in with the phone account [phoneNumber].
         */
        @JvmStatic
        fun resultIntentForPhone(phoneNumber: String): Intent = Intent().putExtra(EXTRA_PHONE, phoneNumber)
    }
}
