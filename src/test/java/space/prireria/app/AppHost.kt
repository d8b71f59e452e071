package space.prireria.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.android.billingclient.api.BillingClient
import com.facebook.AccessToken
import com.facebook.AccessTokenManager
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.ProfileManager
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.widget.Autocomplete
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import space.prireria.stubs.CalendarificStubServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The host's part of a run under Robolectric, for the README's start and the tests: it launches MainActivity as
 * Android would (the application from the manifest first), runs the main looper and the app's own threads, and
 * answers the system screens the app opens: sign-in with [account] (an e-mail address), the place picker with
 * [place] (name, id, latitude, longitude), Google's sign-in and Facebook's login (linking an account) with [account].
 * The holiday web API is the local stand-in server.
 */
class AppHost(
    private val account: String,
    private val place: Place = Place("Central Park", "central-park", 40.7829, -73.9654)
) {
    data class Place(val name: String, val id: String, val latitude: Double, val longitude: Double)

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    fun launch(): AppHost {
        // The device's clock shows today, not Robolectric's 1970.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return this
    }

    /** Runs the app until [condition] holds, for at most [seconds] of the app's clock and real time each. */
    fun runUntil(seconds: Long = 30, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            answerSystemScreens()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Lets the app settle: the main looper idle and its background work given [millis] of real time. */
    fun settle(millis: Long = 1500) = runUntil(millis / 1000 + 1) { false }.let { }

    private fun answerSystemScreens() {
        val shadow = shadowOf(activity)
        val started = shadow.peekNextStartedActivityForResult() ?: return
        val answer: Intent = when {
            started.intent.action == AuthUI.SIGN_IN_ACTION -> AuthUI.resultIntentFor(account)
            started.intent.action == Autocomplete.ACTION ->
                Autocomplete.resultIntentFor(place.name, place.id, place.latitude, place.longitude)
            started.intent.component?.className == SignInHubActivity::class.java.name -> googleSignInResult()
            started.intent.component?.className == FacebookActivity::class.java.name -> facebookLoginResult(started.intent)
            else -> return
        }
        shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, answer)
    }

    /**
     * Google's sign-in screen signs in [account]: the account, with a JWT-shaped ID token carrying its e-mail, and a
     * success status, under the extras GoogleSignIn.getSignedInAccountFromIntent reads.
     */
    private fun googleSignInResult(): Intent {
        val base64 = java.util.Base64.getUrlEncoder().withoutPadding()
        val part = { json: JSONObject -> base64.encodeToString(json.toString().toByteArray()) }
        val idToken = listOf(part(JSONObject().put("alg", "none")), part(JSONObject().put("email", account)), "").joinToString(".")
        val signedIn = GoogleSignInAccount.zab(JSONObject().put("id", account).put("tokenId", idToken).put("email", account)
            .put("expirationTime", "0").put("obfuscatedIdentifier", account).put("grantedScopes", JSONArray()).toString())
        return Intent().putExtra("googleSignInAccount", signedIn).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
    }

    /** Facebook's login screen grants the request its started [intent] carries: a token with the asked permissions. */
    private fun facebookLoginResult(intent: Intent): Intent {
        val request = intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val permissions = request.javaClass.getDeclaredMethod("getPermissions").apply { isAccessible = true }.invoke(request) as Set<*>
        val token = AccessToken("token-$account", FacebookSdk.getApplicationId(), account, permissions.map { it.toString() },
            null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        // LoginClient and its result factory are package-private in the SDK.
        val result = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult",
            request.javaClass, AccessToken::class.java).apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        return Intent().putExtra("com.facebook.LoginFragment:Result", result)
    }

    val destination: Int?
        get() = activity.findNavController(R.id.nav_host_fragment).currentDestination?.id

    private fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The texts a user sees: the activity's window, then each dialog shown on top of it. */
    fun visibleTexts(): List<String> {
        val texts = mutableListOf<String>()
        collectTexts(activity.window.decorView, texts)
        shownDialogs().forEach { dialog -> dialog.window?.decorView?.let { collectTexts(it, texts) } }
        return texts
    }

    private fun collectTexts(view: View, into: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView) view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { into += it }
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }

    /** Draws the screen (the activity, dialogs centred over it) into a PNG file. */
    fun writePng(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        shownDialogs().forEach { dialog ->
            val view = dialog.window?.decorView ?: return@forEach
            canvas.save()
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /**
         * Ends a run inside one JVM: Koin (started by each new application) stops, WorkManager, the Facebook SDK's
         * access token and profile and the local broadcasts that carry their changes (process-wide singletons that
         * Robolectric keeps from test to test) are forgotten, so the next application makes its own as a fresh process
         * does, and the stand-ins' server-side state (documents, the signed-in account, test purchases) is emptied.
         */
        fun tearDown() {
            stopKoin()
            listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
                AppInitializer::class.java to "sInstance", AccessTokenManager::class.java to "instance",
                ProfileManager::class.java to "instance", LocalBroadcastManager::class.java to "mInstance"
            ).forEach { (owner, name) ->
                owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
            }
            FirebaseAuth.getInstance().signOut()
            FirebaseFirestore.getInstance().clearPersistence()
            BillingClient.testPurchases.clear()
            BillingClient.testSellsInFlow = false
        }

        /** Points the app at the local holiday server and gives it a Remote Config key for that server. */
        fun startServices() {
            if (System.getProperty("calendarific.base_url") == null) {
                CalendarificStubServer.start()
                System.setProperty("calendarific.base_url", CalendarificStubServer.baseUrl)
            }
            if (System.getProperty("remoteconfig.calendarific_api_key") == null) {
                System.setProperty("remoteconfig.calendarific_api_key", "local-run")
            }
        }
    }
}
