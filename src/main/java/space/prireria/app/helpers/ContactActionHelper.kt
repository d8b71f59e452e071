/*
 * Turns a contact's phone numbers and emails into call, SMS and mail intents, and opens chats in
 * WhatsApp, Viber or Telegram by looking the number up in the device contacts provider. The call,
 * SMS and mail actions first store the contact and its keys; more than one address opens a picker
 * dialog whose choice goes to the same sender used for a single address. When CALL_PHONE is
 * missing, calling registers this helper with the hosting IMainActivity before requesting the
 * permission, so the activity's permission result can reach it. Most launches go through the
 * activity's base context and therefore add FLAG_ACTIVITY_NEW_TASK.
 */
package space.prireria.app.helpers

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.BaseColumns
import android.provider.ContactsContract

import androidx.annotation.RequiresPermission
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.net.URLEncoder

import space.prireria.app.IMainActivity
import space.prireria.app.R
import space.prireria.data.models.AppsPackages
import space.prireria.data.models.Contact
import space.prireria.data.models.PermissionRequests
import space.prireria.logger.Logger

/**
 * Provide main logic for making phone calls via implicit Intent
 */
class ContactActionHelper(private val activity: Activity) {

    /**
     * Keys of the last bound contact's phone map; bindPhoneData rewrites them on each call or SMS
     * action.
     */
    private var phoneNumbers = setOf<String>()
    /**
     * The base context, not the activity: starting an activity from it needs
     * FLAG_ACTIVITY_NEW_TASK, which throwIntent adds.
     */
    private val context = activity.baseContext
    /**
     * Set by every call, SMS or mail action; reading it before the first one throws
     * UninitializedPropertyAccessException.
     */
    lateinit var contact: Contact
        private set

    companion object {
        /**
         * Action codes tell buildList which title to show and which sender a picked row is passed
         * to.
         */
        private const val ACTION_CALL = 1
        private const val ACTION_SMS = 2
        private const val ACTION_EMAIL = 3
        private const val MAIL = "mailto"
        private const val SMS = "sms"
        /**
         * Unlike the other schemes, it carries its colon, because throwIntent joins it to the
         * number by concatenation instead of Uri.fromParts.
         */
        private const val PHONE = "tel:"
        private const val APP_MESSAGE = "text/plain"
    }

    /**
     * Checks the number of the phone in this contact
     * If there are several phones, then it calls the list dialog
     * If there is a single number, then it calls to it
     */
    @RequiresPermission("android.permission.CALL_PHONE")
    fun actionCall(contact: Contact) {
        bindPhoneData(contact)
        // Needs at least one number: an empty set makes elementAt(0) throw
        // IndexOutOfBoundsException, which isPhoneNumberExist can rule out beforehand.
        if (phoneNumbers.size > 1) buildList(phoneNumbers, ACTION_CALL)
        else call(phoneNumbers.elementAt(0))
    }

    /**
     * Checks the number of the phone in this contact
     * If there are several phones, then it calls the list dialog
     * If there is a single number, then it sends an SMS to it
     */
    fun actionSMS(contact: Contact) {
        bindPhoneData(contact)
        if (phoneNumbers.size > 1) buildList(phoneNumbers, ACTION_SMS)
        else sendSMS(phoneNumbers.elementAt(0))
    }

    /**
     * Contact mail action
     */
    fun actionMail(contact: Contact) {
        // Mail skips bindPhoneData, so phoneNumbers keeps the previous contact's numbers; an empty
        // email set makes elementAt(0) throw just as with phones.
        this.contact = contact
        val emailSet = contact.emails?.keys ?: setOf()
        if (emailSet.size > 1) buildList(emailSet, ACTION_EMAIL)
        else sendEmail(emailSet.elementAt(0))
    }

    /**
     * This needs to check contact for a phone number
     * @param contact Contact data
     */
    fun isPhoneNumberExist(contact: Contact) = !contact.phoneNumbers.isNullOrEmpty()

    /**
     * This needs to check contact for an email
     * @param contact Contact data
     */
    fun isEmailExist(contact: Contact) = !contact.emails.isNullOrEmpty()

    /**
     * Builds dialog list
     */
    private fun buildList(items: Set<String>, action: Int) {
        AlertDialog.Builder(activity).apply {
            setNegativeButton(R.string.dialog_negative_button_cancel, null)
            // An unknown code returns from buildList itself, because apply is inline, so no dialog
            // is created.
            val title = when (action) {
                ACTION_CALL -> context.resources.getString(R.string.contact_action_dialog_title_call)
                ACTION_SMS -> context.resources.getString(R.string.contact_action_dialog_title_sms)
                ACTION_EMAIL -> context.resources.getString(R.string.contact_action_dialog_title_email)
                else -> return
            }
            setTitle(title)
            // The tapped index maps back through elementAt on the same set, whose order matches
            // the array built by toTypedArray.
            setItems(items.toTypedArray()) { _, position ->
                when (action) {
                    ACTION_CALL -> call(items.elementAt(position))
                    ACTION_SMS -> sendSMS(items.elementAt(position))
                    ACTION_EMAIL -> sendEmail(items.elementAt(position))
                }
            }
        }.create().show()
    }

    /**
     * Checks permission and calls to the number
     * @param phoneNumber Number
     */
    @RequiresPermission("android.permission.CALL_PHONE")
    private fun call(phoneNumber: String) {
        val permissionGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED

        // With the permission granted, the number is dialed at once; otherwise only the request is
        // made and this attempt ends without a retry here.
        if (permissionGranted) throwIntent(Intent.ACTION_CALL, PHONE, phoneNumber)
        else putCallPermission()
    }

    /**
     * Opens sms app with provided number
     * @param phoneNumber Number
     */
    private fun sendSMS(phoneNumber: String) =
        throwIntent(Intent.ACTION_VIEW, SMS, phoneNumber)

    /**
     * Opens email app
     * @param email
     */
    private fun sendEmail(email: String) =
        throwIntent(Intent.ACTION_SENDTO, MAIL, email)

    /**
     * Gets permission if its necessary
     */
    @RequiresPermission("android.permission.CALL_PHONE")
    private fun putCallPermission() {
        val isGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED
        // Repeats the check from call, so this is a no-op when reached with the permission already
        // present.
        if (isGranted) return
        (activity as IMainActivity).setHelper(this)
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.CALL_PHONE),
            PermissionRequests.REQUEST_PHONE_CALL.ordinal
        )
    }

    /**
     * The function that triggers an intent to perform phone call action
     * @param intentAction Action of the intent CALL, SENDTO, VIEW
     * @param scheme URI scheme of the action: phone number, SMS or e-mail
     * @param destination Phone number or email address
     */
    private fun throwIntent(intentAction: String, scheme: String, destination: String) {
        val intent = if (scheme == PHONE) Intent(
            intentAction, Uri.parse(scheme + destination)
        ) else Intent(intentAction, Uri.fromParts(scheme, destination, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ContextCompat.startActivity(context, intent, null)
    }

    fun sendWhatsappMessage(message: String, phoneNumber: String) {
        val packageManager = context.packageManager
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // Only the message is URL-encoded; the number goes in raw. Pinning the package
            // restricts the link to that app, and the resolveActivity check makes an unmatched
            // intent do nothing instead of throwing.
            val url = "https://api.whatsapp.com/send?phone=${phoneNumber}&text=" +
                URLEncoder.encode(message, "UTF-8")
            intent.setPackage(AppsPackages.WHATSAPP.packagePath)
            intent.data = Uri.parse(url)
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            // Failures here, such as from encoding, only print a stack trace.
            e.printStackTrace()
        }
    }

    fun sendViberMessage(message: String, phoneNumber: String) {
        // Tries the contact's Viber message data row first; with no matching contact or row, it
        // falls back to a tel: URI sent to Viber's entry screen.
        val contactId = getContactIdFromPhoneNumber(phoneNumber)
        val messageDataId =
            if (contactId.isNullOrEmpty()) null
            else getContactMimeTypeDataId(
                contactId,
                "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message"
            )

        val viberIntent = if ((messageDataId != null)) {
            val contactUri = Uri.parse("content://com.android.contacts/data/$messageDataId")
            Intent(Intent.ACTION_VIEW, contactUri)
                .apply { `package` = "com.viber.voip" }
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse("tel:${Uri.encode(phoneNumber)}"))
                .apply { setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity") }
        }

        // Both branches carry the message in the same "text" extra.
        viberIntent.putExtra("text", message)
        try {
            viberIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(viberIntent)
        } catch (e: Exception) {
            Logger.e(e)
        }
    }

    fun sendTelegramMessage(message: String, phoneNumber: String) {
        try {
            // Null when no contact matches or the contact has no Telegram profile row; then
            // nothing starts and only the debug log shows it.
            val telegramContactUri = getTelegramUriFromPhoneNumber(phoneNumber)
            Logger.d(telegramContactUri.toString())
            if (telegramContactUri != null) {
                Intent(Intent.ACTION_VIEW).run {
                    data = telegramContactUri
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra(Intent.EXTRA_TEXT, message)
                    `package` = "org.telegram.messenger"
                    // Started from the activity rather than the base context, although NEW_TASK is
                    // still set.
                    activity.startActivity(this)
                }
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
    }


    private fun bindPhoneData(contact: Contact) {
        this.contact = contact
        // A contact without a phone map binds an empty set.
        phoneNumbers = contact.phoneNumbers?.keys ?: setOf()
    }

    private fun getContactMimeTypeDataId(contactId: String?, mimeType: String): String? {
        // A blank MIME type short-circuits before any query; sendViberMessage passes only
        // non-empty contact ids.
        if (android.text.TextUtils.isEmpty(mimeType)) return null
        val cursor = context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data._ID),
            ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.Data.CONTACT_ID + "= ?",
            arrayOf(mimeType, contactId),
            null
        )
        // Only the first matching row's _ID is returned, and the cursor is closed on each path
        // once it is non-null.
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close()
                return null
            }
            val result = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID))
            cursor.close()
            return result
        }
        return null
    }

    private fun getTelegramUriFromPhoneNumber(phoneNumber: String?): Uri? {
        var telegramContactUri: Uri? = null
        // No matching contact means no profile row to look for.
        val contactId = getContactIdFromPhoneNumber(phoneNumber) ?: return null
        val cursor = context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data._ID),
            "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID}=? AND " +
                "${ContactsContract.Data.MIMETYPE}=?",
            arrayOf(
                contactId,
                "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile"
            ),
            null
        )
        // Takes the first row with a non-empty _ID and appends it to the Data content URI, e.g. id
        // 42 gives .../data/42; null remains when no row qualifies.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val profileDataId = cursor.getString(
                    cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone._ID
                    )
                )
                if (!android.text.TextUtils.isEmpty(profileDataId)) {
                    val baseUri: String = ContactsContract.Data.CONTENT_URI.toString()
                    telegramContactUri = Uri.parse("$baseUri/$profileDataId")
                    break
                }
            }
            cursor.close()
        }
        return telegramContactUri
    }

    /**
     * Resolves the number through PhoneLookup's filter URI, with the number path-encoded, and
     * returns the first matching contact's _ID, or null when nothing matches or no cursor comes
     * back.
     */
    private fun getContactIdFromPhoneNumber(phone: String?): String? {
        val uri: Uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phone)
        )
        val contactLookup: Cursor? = context.contentResolver.query(
            uri, arrayOf(BaseColumns._ID),
            null, null, null
        )
        var contactId: String? = null
        if (contactLookup != null) {
            if (contactLookup.moveToFirst()) {
                contactId = contactLookup.getString(contactLookup.getColumnIndex(BaseColumns._ID))
                contactLookup.close()
            } else contactLookup.close()
        }
        return contactId
    }
}
