/*
 * A settings screen that edits the signed-in user's profile name, email and phone number, and
 * links or unlinks Google and Facebook sign-in on the current Firebase user. Profile data flows
 * from the view model's LiveData into the inputs. Text watchers compare the inputs with that
 * profile to decide when Save or Send code is shown, and saving sends only the changed fields back
 * to the model. Google and Facebook each turn a sign-in result into a credential and link it, and
 * a successful link redraws the provider rows from the user's provider data. onViewCreated creates
 * callbackManager before the Facebook callback is registered, and assigns auth before bindData
 * reads it.
 */
package space.prireria.app.ui.settings

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.account_details_fragment.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import space.prireria.app.MainActivity
import space.prireria.app.R
import space.prireria.app.extentions.hideKeyboard
import space.prireria.app.ui.BaseFragment
import space.prireria.data.models.Profile
import space.prireria.logger.Logger

class AccountDetailsFragment : BaseFragment() {

    private val model: AccountDetailsViewModel by viewModel()
    /**
     * A plus sign followed by exactly 11 or 12 digits and nothing else, so spaces, dashes or
     * brackets make a number fail and keep Send code hidden.
     */
    private val phoneRegex: Regex = Regex("^\\+[0-9]{11,12}\$")
    /**
     * Exactly six digits, the length of the SMS code accepted before Confirm is offered.
     */
    private val phoneCodeRegex: Regex = Regex("^[0-9]{6}\$")
    /**
     * The local part is runs of word characters and the listed symbols joined by single dots, so
     * leading, trailing or doubled dots fail. The domain is one or more labels each ending in a
     * dot, followed by a 2 to 6 letter ending.
     */
    private val emailRegex: Regex =
        Regex("^[\\w!#\$%&’*+/=?`{|}~^-]+(?:\\.[\\w!#\$%&’*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$")
    /**
     * Created in onViewCreated; onActivityResult forwards every result to it so the Facebook login
     * button's callback fires.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Assigned in implementGoogleSignIn, and so is auth; reading either before that call throws.
     */
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var auth: FirebaseAuth
    private val facebookPermissions = listOf("email", "public_profile")
    /**
     * Built in setFacebookOnLogoutListener and stopped in onDestroyView; unLinkAccount pauses it
     * around an SDK logout.
     */
    private var facebookTokenTracker: AccessTokenTracker? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.account_details_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar(R.string.profile_account)
        // Returns true only for Save, so other menu items are left to other handlers.
        setToolbarMenu(R.menu.save_only_menu) {

            when (it.itemId) {
                R.id.action_save -> {
                    saveProfile()
                    true
                }
                else -> false
            }
        }
        callbackManager = CallbackManager.Factory.create()
        // Save starts hidden; checkChanges shows it once the name or email input differs from the
        // stored profile.
        getToolbarMenuItem(R.id.action_save)?.isVisible = false
        syncProfile()
        setListeners()
        implementGoogleSignIn()
        bindData()
    }

    /**
     * Stops the token tracker so a later Facebook token change no longer calls unLinkAccount
     * against a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        facebookTokenTracker?.stopTracking()
    }

    /**
     * Each provider entry with a non-empty display name switches its matching row to the linked
     * state. Entries with an empty name and other providers are skipped. Rows are never reset to
     * unlinked here; that happens through checkUnlinkedAccount after a successful unlink. With no
     * signed-in user nothing changes.
     */
    private fun bindData() {
        val currentUser = auth.currentUser
        currentUser?.providerData?.forEach { profile ->
            if (!profile.displayName.isNullOrEmpty()) {
                when (profile.providerId) {
                    GoogleAuthProvider.PROVIDER_ID -> {
                        setGoogleLinkContainer(profile.displayName, true)
                    }

                    FacebookAuthProvider.PROVIDER_ID -> {
                        setFacebookLinkContainer(profile.displayName, true)
                    }
                }
            }
        }
    }

    /**
     * Called after a successful unlink; clears the shown name and restores each row's link action.
     */
    private fun checkUnlinkedAccount(providerId: String) {
        when (providerId) {
            GoogleAuthProvider.PROVIDER_ID -> {
                setGoogleLinkContainer("", false)
            }

            FacebookAuthProvider.PROVIDER_ID -> {
                setFacebookLinkContainer("", false)
            }
        }
    }

    /**
     * Replaces the button's single click listener on each call, so only one action is active.
     * Linked shows the log-out label and unlinks on tap; unlinked shows the add label and starts
     * Google sign-in.
     */
    private fun setGoogleLinkContainer(displayName: String?, isLinked: Boolean) {
        tv_google_name.text = displayName

        if (isLinked) {
            b_google_linking.text = resources.getString(R.string.profile_google_log_out)
            b_google_linking.setOnClickListener {
                unLinkAccount(GoogleAuthProvider.PROVIDER_ID)
            }
        } else {
            b_google_linking.text = resources.getString(R.string.profile_add_google_sign_in)
            b_google_linking.setOnClickListener {
                signInGoogle()
            }
        }
    }

    /**
     * When linked, the SDK login button stops taking taps and the surrounding row unlinks instead.
     * When unlinked, the button takes taps again so its login callback can link, and the row's tap
     * does nothing.
     */
    private fun setFacebookLinkContainer(displayName: String?, isLinked: Boolean) {
        tv_facebook_name.text = displayName

        if (isLinked) {
            b_facebook_linking.isClickable = false
            ll_facebook_linking.setOnClickListener {
                unLinkAccount(FacebookAuthProvider.PROVIDER_ID)
            }
        } else {
            b_facebook_linking.isClickable = true
            ll_facebook_linking.setOnClickListener { }
        }
    }

    private fun setListeners() {
        // Name and email edits only re-evaluate Save visibility; the phone input is not part of
        // checkChanges.
        name_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(vNewText: Editable?) {
                checkChanges()
            }

            override fun beforeTextChanged(vText: CharSequence?, vStart: Int, vCount: Int, vAfter: Int) {
            }

            override fun onTextChanged(vText: CharSequence?, vStart: Int, vBefore: Int, vCount: Int) {
            }
        })

        email_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(vNewText: Editable?) {
                checkChanges()
            }

            override fun beforeTextChanged(vText: CharSequence?, vStart: Int, vCount: Int, vAfter: Int) {
            }

            override fun onTextChanged(vText: CharSequence?, vStart: Int, vBefore: Int, vCount: Int) {
            }
        })

        // Send code appears only for a well-formed number that differs from the stored one. For
        // example, retyping the stored number hides it. The click listener captures the text at
        // that moment, starts verification, then hides the button until a failure shows it again.
        phone_input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(vNewText: Editable?) {
                val newText = vNewText.toString()
                val areEqual = model.profile.value?.phoneNumber == newText

                if (phoneRegex.matches(newText) && !areEqual) {
                    phone_send_code.visibility = View.VISIBLE
                    phone_send_code.setOnClickListener { view ->
                        validateNewPhone(newText)
                        view.visibility = View.GONE
                    }
                } else {
                    phone_send_code.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(vText: CharSequence?, vStart: Int, vCount: Int, vAfter: Int) {
            }

            override fun onTextChanged(vText: CharSequence?, vStart: Int, vBefore: Int, vCount: Int) {
            }
        })

        // The Google row starts sign-in, while b_google_linking gets its own listener from
        // setGoogleLinkContainer.
        ll_google_linking.setOnClickListener {
            signInGoogle()
        }

        setFacebookListeners()
    }

    /**
     * The login button asks for email and public_profile and is tied to this fragment. Its result
     * therefore reaches this fragment's onActivityResult, which passes it to callbackManager. A
     * cancel is ignored.
     */
    private fun setFacebookListeners() {
        b_facebook_linking.setReadPermissions(facebookPermissions)
        b_facebook_linking.setFragment(this)
        b_facebook_linking.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {

            override fun onSuccess(loginResult: LoginResult?) {
                // A null result is ignored, so nothing is linked.
                loginResult?.let { linkFacebookAccount(it.accessToken) }
            }

            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
                val errorMessage = resources.getString(R.string.error_profile_facebook_login)
                showSnackbar(errorMessage)
            }
        })
        setFacebookOnLogoutListener()
    }

    private fun setFacebookOnLogoutListener() {
        // Unlinks Facebook once its access token has been cleared; tracks until the view is destroyed
        facebookTokenTracker = object : AccessTokenTracker() {
            // Only a change to no token triggers the unlink; switching to another non-null token
            // does nothing.
            override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
                if (currentAccessToken == null) {
                    unLinkAccount(FacebookAuthProvider.PROVIDER_ID)
                }
            }
        }
    }

    /**
     * Runs only while an activity is attached, because verification is started against that
     * activity.
     */
    internal fun validateNewPhone(phoneNum: String) {
        activity?.let {
            // Firebase waits up to PHONE_VERIFICATION_TIMEOUT seconds. Either manual code entry or
            // automatic completion updates the number; a failure is logged, shown, and Send is
            // offered again.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNum,
                PHONE_VERIFICATION_TIMEOUT,
                TimeUnit.SECONDS,
                it,
                object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    // The SMS was sent; the user must type the code, which is paired with this
                    // verificationId.
                    override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                        enableUserManuallyInputCode(verificationId, phoneNum)
                    }

                    // Automatic verification supplies the credential directly, so no manual code
                    // entry is needed.
                    override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
                        model.updatePhoneNumber(phoneAuthCredential, phoneNum)
                    }

                    override fun onVerificationFailed(e: FirebaseException) {
                        Logger.e(e)
                        showSnackbar(R.string.common_error_text)
                        // Shows Send again so the user can retry the same number.
                        phone_send_code?.visibility = View.VISIBLE
                    }
                }
            )
        }
    }

    /**
     * The confirm handler reads the verificationId and phoneNum given here, so the code is checked
     * against the request that produced it.
     */
    private fun enableUserManuallyInputCode(verificationId: String, phoneNum: String) {
        confirmation_code.visibility = View.VISIBLE

        confirmation_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(vNewText: Editable?) {
                val newText = vNewText.toString()
                // A six-digit code reveals Confirm. Tapping it builds a credential from the
                // verificationId and the typed code, updates the number, then hides Confirm and
                // clears and hides the code field.
                if (phoneCodeRegex.matches(newText)) {
                    phone_confirm_code.visibility = View.VISIBLE
                    phone_confirm_code.setOnClickListener { view ->
                        val credential = PhoneAuthProvider.getCredential(verificationId, newText)
                        model.updatePhoneNumber(credential, phoneNum)
                        view.visibility = View.GONE
                        confirmation_code.setText(null)
                        confirmation_code.visibility = View.GONE
                    }
                } else {
                    phone_confirm_code.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(vText: CharSequence?, vStart: Int, vCount: Int, vAfter: Int) {
            }

            override fun onTextChanged(vText: CharSequence?, vStart: Int, vBefore: Int, vCount: Int) {
            }
        })
    }

    private fun syncProfile() {
        // Bound to the view lifecycle, so updates stop when the view is destroyed. The avatar
        // request runs even for a null profile, showing the placeholder.
        model.profile.observe(viewLifecycleOwner, Observer { profile ->

            Glide
                .with(this)
                .load(profile?.avatarUrl)
                .placeholder(R.drawable.avatar_big_background)
                .fitCenter()
                .circleCrop()
                .into(profile_avatar)

            // With no profile, the model is asked to create an empty one and the inputs stay
            // untouched until a later emission.
            if (profile == null) {
                model.createEmptyProfile()
                return@Observer
            }

            // Setting these texts fires the watchers against the same profile, so Save and Send
            // code end up hidden after each emission.
            name_input.setText(profile.name)
            phone_input.setText(profile.phoneNumber)
            email_input.setText(profile.email)

        })
    }

    /**
     * Null name or email counts as an empty string. For example, a null name with an empty input
     * is not a change.
     */
    private fun checkChanges() {
        val profile = model.profile.value ?: Profile()
        var changeWasMade = name_input.text.toString() != (profile.name ?: "")
        changeWasMade = changeWasMade || email_input.text.toString() != (profile.email ?: "")

        getToolbarMenuItem(R.id.action_save)?.isVisible = changeWasMade
    }

    /**
     * The email is checked first. An invalid changed email shows an error and returns before the
     * name is saved. An unchanged email skips validation.
     */
    private fun saveProfile() {

        val profile = model.profile.value ?: Profile()

        email_input.text.toString().let {
            if (profile.email ?: "" != it) {
                if (emailRegex.matches(it)) {
                    model.updateEmailAddress(it)
                } else {
                    showSnackbar(R.string.email_syntax_error)
                    return
                }
            }
        }

        name_input.text.toString().let {
            if (profile.name ?: "" != it) {
                model.updateDisplayName(it)
            }
        }

        // Reached only when the save was not aborted by the email check.
        hideKeyboard()
    }

    /**
     * The result returns through onActivityResult under RC_SIGN_IN.
     */
    private fun signInGoogle() {
        val signInIntent = googleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    /**
     * requestIdToken makes the sign-in result carry the ID token that linkGoogleAccount turns into
     * a Firebase credential. The cast requires the host activity to be MainActivity.
     */
    private fun implementGoogleSignIn() {
        val googleSignInOption = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(activity as MainActivity, googleSignInOption)
        auth = FirebaseAuth.getInstance()
    }

    /**
     * Every result goes to the Facebook callbackManager first, then RC_SIGN_IN is treated as
     * Google sign-in. An ApiException or a missing ID token ends the attempt without a message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val result = task.getResult(ApiException::class.java)
                result?.idToken?.let { linkGoogleAccount(it) }
            } catch (e: ApiException) {
            }
        }
    }

    private fun linkGoogleAccount(idToken: String) {
        // Only the ID token is supplied; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        linkWithCredential(credential)
    }

    private fun linkFacebookAccount(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        linkWithCredential(credential)
    }

    /**
     * With no signed-in user nothing happens. The not-enough-providers message is shown only while
     * the fragment is visible.
     */
    private fun unLinkAccount(providerId: String) {
        val currentUser = auth.currentUser
        currentUser?.also {
            val providerData = it.providerData
            // Unlinking is only allowed while more than two provider entries exist
            if (providerData.size > 2) {
                // Logging out of the Facebook SDK clears its access token, so the SDK session ends
                // along with the Firebase link. The tracker is stopped meanwhile, so the cleared
                // token does not unlink a second time.
                if (providerId == FacebookAuthProvider.PROVIDER_ID) {
                    facebookTokenTracker?.stopTracking()
                    LoginManager.getInstance().logOut()
                    facebookTokenTracker?.startTracking()
                }
                // Success resets the row to its unlinked state; failure shows a generic unlinking
                // error.
                auth.currentUser?.unlink(providerId)?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        checkUnlinkedAccount(providerId)
                    } else {
                        val errorMessage = resources.getString(R.string.error_profile_provider_unlinking)
                        showSnackbar(errorMessage)
                    }
                }
            } else if (isVisible) {
                val errorMessage =
                    resources.getString(R.string.error_profile_provider_unlinking_arent_enough_providers)
                showSnackbar(errorMessage)
            }
        }
    }

    /**
     * With no signed-in user the credential is dropped. Success re-runs bindData so the new
     * provider's name appears.
     */
    private fun linkWithCredential(credential: AuthCredential) {
        val currentUser = auth.currentUser
        currentUser?.linkWithCredential(credential)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                bindData()
            } else {
                showSnackbar(checkLinkExceptions(task.exception?.message))
            }
        }
    }

    /**
     * Compares Firebase's error message text with a string resource by exact equality. Any other
     * message, including null, gets the generic linking error.
     */
    private fun checkLinkExceptions(exception: String?): String =
        when (exception) {
            resources.getString(R.string.the_email_address_is_already_in_use_by_another_account) ->
                resources.getString(R.string.error_profile_provider_linking_email_in_another_account)
            else -> resources.getString(R.string.error_profile_provider_linking)
        }

    companion object {
        /**
         * Seconds, matching TimeUnit.SECONDS in validateNewPhone.
         */
        private const val PHONE_VERIFICATION_TIMEOUT: Long = 60
        /**
         * Request code that marks a result in onActivityResult as Google sign-in.
         */
        private const val RC_SIGN_IN = 101
        private const val PROVIDER_GOOGLE = "google.com"
        private const val PROVIDER_FACEBOOK = "facebook.com"
        private const val LINK = true
        private const val UNLINK = false
    }
}
