// Stand-in for Firebase Auth's PhoneAuthProvider and PhoneAuthCredential. verifyPhoneNumber makes a
// random 6-digit code for the number and delivers it the way an SMS reaches the user: a
// notification on the device ("SMS to <number>") and the log (tag PhoneAuthStub);
// the host of a run may also read it as PhoneAuthProvider.lastSentCode. Then it calls onCodeSent on
// the main thread. A credential made with getCredential(verificationId, code) updates the phone
// number only when the code is the one sent for that verification.
package com.google.firebase.auth

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    @Suppress("UNUSED_PARAMETER")
    fun verifyPhoneNumber(
        phoneNumber: String,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks
    ) {
        val handler = Handler(Looper.getMainLooper())
        val normalized = phoneNumber.filter { it != ' ' && it != '-' && it != '(' && it != ')' }
        if (!E164.matches(normalized)) {
            handler.post {
                callbacks.onVerificationFailed(
                    FirebaseException("The format of the phone number provided is incorrect. Please enter the phone number in E.164 format.")
                )
            }
            return
        }
        val verificationId = UUID.randomUUID().toString()
        val code = String.format("%06d", random.nextInt(1_000_000))
        synchronized(pending) {
            pending[verificationId] = Pending(normalized, code)
        }
        lastSentCode = code
        deliver(activity.applicationContext, normalized, code)
        handler.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    private fun deliver(context: Context, phoneNumber: String, code: String) {
        val text = "$code is your verification code."
        Log.i(TAG, "SMS to $phoneNumber: $text")
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "SMS", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("SMS to $phoneNumber")
            .setContentText(text)
            .build()
        manager.notify(NOTIFICATION_TAG, phoneNumber.hashCode(), notification)
    }

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(exception: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}

        open fun onCodeAutoRetrievalTimeOut(verificationId: String) {}
    }

    class ForceResendingToken internal constructor()

    private class Pending(val phoneNumber: String, val code: String)

    companion object {
        const val PROVIDER_ID = "phone"
        private const val TAG = "PhoneAuthStub"
        private const val CHANNEL_ID = "sms_stand_in"
        private const val NOTIFICATION_TAG = "sms"
        private val E164 = Regex("^\\+[1-9][0-9]{6,14}$")
        private val random = SecureRandom()
        private val pending = HashMap<String, Pending>()
        private val shared by lazy { PhoneAuthProvider() }

        /**
         * The code of the last verification SMS, for the host of a run (null before any).
         */
        @JvmStatic
        @Volatile
        var lastSentCode: String? = null
            private set

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = shared

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, smsCode)

        /**
         * The phone number [credential] proves, or a failure when its code is not the one sent.
         */
        internal fun verifiedPhoneNumber(credential: PhoneAuthCredential): String {
            val sent = synchronized(pending) { pending[credential.verificationId] }
                ?: throw FirebaseException("The verification ID used to create the phone auth credential is invalid.")
            if (sent.code != credential.smsCode) {
                throw FirebaseException("The sms verification code used to create the phone auth credential is invalid. Please resend the verification code sms and be sure use the verification code provided by the user.")
            }
            synchronized(pending) { pending.remove(credential.verificationId) }
            return sent.phoneNumber
        }
    }
}

class PhoneAuthCredential internal constructor(
    internal val verificationId: String,
    val smsCode: String?
) : AuthCredential(PhoneAuthProvider.PROVIDER_ID)
