/*
 * Brings device contacts that changed since the previous run into the app's stored contacts.
 * startWork enqueues this worker as a unique chain. doWork reads the changed device contacts
 * through readDeviceContacts, which fills each one via readContactData, and then saveContacts
 * matches them against the stored list and either updates or adds them. The last sync time kept in
 * SettingsRepository is the state shared between runs: it bounds the next query and moves forward
 * after every permitted run, even one that found nothing.
 */
package space.prireria.app.workers

import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import space.prireria.app.extentions.isContactsPermissionGranted
import space.prireria.data.models.Contact
import space.prireria.data.models.EmailFieldTypes
import space.prireria.data.models.PhoneFieldTypes
import space.prireria.data.models.WebsiteFieldTypes
import space.prireria.data.models.isDefective
import space.prireria.data.models.isEmpty
import space.prireria.data.models.isService
import space.prireria.data.models.mergeContacts
import space.prireria.data.repositories.ContactsRepository
import space.prireria.data.repositories.SettingsRepository

import timber.log.Timber

/*
 * SyncContactsWorker
 *
 * Copies the device's contacts changed since the last sync into the stored contacts, then hands
 * on to SyncImportContactsWorker for the messenger links
 */
class SyncContactsWorker(val context: Context, params: WorkerParameters) : CoroutineWorker(context, params), KoinComponent {

    /**
     * Both repositories are resolved from Koin on first use, which happens inside doWork on the IO
     * dispatcher.
     */
    private val settingsRepository: SettingsRepository by inject()
    private val contactsRepository: ContactsRepository by inject()

    /**
     * Runs only with READ_CONTACTS granted and the user's consent. A device contact matches a
     * stored one by its device id, else by mainInfoEqual; matches are merged and written back
     * when they changed, the others are added.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // When the permission or the consent is missing, the run still reports success and leaves
        // the last sync date unchanged, so the next permitted run covers the whole gap.
        if (context.isContactsPermissionGranted() && settingsRepository.isNeedSyncContacts()) {
            // Taken before reading, so a contact changed during the sync is read again next time.
            val syncDate = System.currentTimeMillis()
            val deviceContacts = readDeviceContacts(settingsRepository.getLastContactSyncDate())
            Timber.d("Device contacts to sync: ${deviceContacts.size}")
            // With nothing changed, no repository write happens, but the sync date below still
            // moves forward.
            if (deviceContacts.isNotEmpty()) {
                // The stored list is fetched once, before any writes, so contacts added during
                // this run are not matched against later device contacts in the same run.
                saveContacts(deviceContacts, contactsRepository.getAllContactsSynchronizly())
                // Refreshes the in-memory contacts with what was written.
                contactsRepository.getAllContactsSynchronizly()
            }
            settingsRepository.setLastContactSyncDate(syncDate)
        }
        // Success is returned on every path, including when the sync was skipped.
        Result.success()
    }

    private fun saveContacts(deviceContacts: List<Contact>, storedContacts: List<Contact>) {
        val newContacts = mutableListOf<Contact>()
        deviceContacts.forEach { deviceContact ->
            val stored = storedContacts.firstOrNull { it.contactId == deviceContact.contactId }
                ?: storedContacts.firstOrNull { it.mainInfoEqual(deviceContact) }
            // A contact with no stored match by device id or by main info is collected and
            // inserted with the others in one batch at the end.
            if (stored == null) {
                newContacts.add(deviceContact)
            } else {
                // The maps are copied, so merging leaves the stored contact as it was for the
                // comparison below.
                val merged = stored.copy(
                    phoneNumbers = stored.phoneNumbers?.toMutableMap(),
                    emails = stored.emails?.toMutableMap(),
                    apps = stored.apps?.toMutableMap(),
                    websites = stored.websites?.toMutableMap(),
                    contactId = deviceContact.contactId
                ).apply {
                    // The stored id is copied over explicitly so the update targets the existing
                    // row.
                    id = stored.id
                    mergeContacts(deviceContact)
                }
                // Data-class equality decides whether to write, so a merge that changed none of
                // the compared properties costs no update.
                if (merged != stored) contactsRepository.updateContact(merged)
            }
        }
        // This is one batch insert, made even when the list is empty.
        contactsRepository.addContacts(newContacts)
    }

    /**
     * Device contacts updated after the given time (0 reads them all), leaving out those with
     * no name or nothing to reach them by.
     */
    private fun readDeviceContacts(updatedAfter: Long): List<Contact> {
        val contacts = mutableListOf<Contact>()
        // The selection keeps contacts whose last-update timestamp is strictly after the given
        // time; a null cursor leaves the result empty.
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME),
            ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?",
            arrayOf(updatedAfter.toString()),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // DISPLAY_NAME may be null here; readContactData can fill it in from the
                // structured name.
                val contact = Contact(
                    displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
                    contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                )
                // Each contact costs one more query against the Data table.
                readContactData(contact)
                // The checks run after readContactData, so they see the phones, e-mails and names
                // just filled in.
                if (!contact.isEmpty() && !contact.isDefective() && !contact.isService()) {
                    contacts.add(contact)
                }
            }
        }
        return contacts
    }

    /**
     * Fills names, phone numbers, e-mails, websites, nickname, note and photo from the contact's
     * data rows.
     */
    private fun readContactData(contact: Contact) {
        // The projection names the generic DATA1–DATA3 and DATA15 columns. The kind-specific names
        // used below (GIVEN_NAME, FAMILY_NAME, TYPE, PHOTO) are aliases of these in
        // ContactsContract, so getColumnIndex finds them.
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data._ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, ContactsContract.Data.DATA15),
            ContactsContract.Data.CONTACT_ID + " = ?",
            arrayOf(contact.contactId.toString()),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // DATA1 holds each kind's main value: the structured display name, number,
                // address, URL, nickname or note.
                val data = cursor.string(ContactsContract.Data.DATA1)
                when (cursor.string(ContactsContract.Data.MIMETYPE)) {
                    CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                        contact.firstName = cursor.string(CommonDataKinds.StructuredName.GIVEN_NAME)
                        contact.lastName = cursor.string(CommonDataKinds.StructuredName.FAMILY_NAME)
                        // The structured name's display name is used only when the contact row had
                        // none.
                        if (contact.displayName.isNullOrEmpty()) contact.displayName = data
                    }
                    CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> if (!data.isNullOrEmpty()) {
                        // A null TYPE or any type other than the three listed, such as a custom
                        // label, maps to CUSTOM.
                        contact.addPhoneNumber(data, when (cursor.int(CommonDataKinds.Phone.TYPE)) {
                            CommonDataKinds.Phone.TYPE_MOBILE -> PhoneFieldTypes.MOBILE
                            CommonDataKinds.Phone.TYPE_HOME -> PhoneFieldTypes.HOME
                            CommonDataKinds.Phone.TYPE_WORK -> PhoneFieldTypes.WORK
                            else -> PhoneFieldTypes.CUSTOM
                        })
                    }
                    CommonDataKinds.Email.CONTENT_ITEM_TYPE -> if (!data.isNullOrEmpty()) {
                        // Only HOME and WORK are told apart for e-mails; every other type becomes
                        // CUSTOM.
                        contact.addEmail(data, when (cursor.int(CommonDataKinds.Email.TYPE)) {
                            CommonDataKinds.Email.TYPE_HOME -> EmailFieldTypes.HOME
                            CommonDataKinds.Email.TYPE_WORK -> EmailFieldTypes.WORK
                            else -> EmailFieldTypes.CUSTOM
                        })
                    }
                    CommonDataKinds.Website.CONTENT_ITEM_TYPE -> if (!data.isNullOrEmpty()) {
                        contact.addWebsite(data, when (cursor.int(CommonDataKinds.Website.TYPE)) {
                            CommonDataKinds.Website.TYPE_HOME -> WebsiteFieldTypes.HOME
                            CommonDataKinds.Website.TYPE_WORK -> WebsiteFieldTypes.WORK
                            else -> WebsiteFieldTypes.CUSTOM
                        })
                    }
                    // Nickname and note are assigned, so when several rows exist the last one read
                    // wins, and a null DATA1 sets null.
                    CommonDataKinds.Nickname.CONTENT_ITEM_TYPE -> contact.nickName = data
                    CommonDataKinds.Note.CONTENT_ITEM_TYPE -> contact.note = data
                    CommonDataKinds.Photo.CONTENT_ITEM_TYPE -> {
                        // PHOTO is the DATA15 blob, and the data row's own id is kept next to it
                        // as photoFieldId.
                        val index = cursor.getColumnIndex(CommonDataKinds.Photo.PHOTO)
                        if (index >= 0 && !cursor.isNull(index)) {
                            contact.setPhotoFromBytes(cursor.getBlob(index))
                            contact.photoFieldId = cursor.string(ContactsContract.Data._ID)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null instead of throwing when the column is not in the projection (index -1) or the
     * value is SQL NULL.
     */
    private fun Cursor.string(column: String): String? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getString(it) }

    /**
     * Follows the same rule as string; the type switches above fall to their else branch on null.
     */
    private fun Cursor.int(column: String): Int? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let { getInt(it) }

    companion object {

        /**
         * The delay is in seconds and applies only when withDelay is set.
         */
        private const val DELAY: Long = 3L

        /**
         * Enqueues the sync, followed by SyncImportContactsWorker; a new call replaces a pending
         * or running chain.
         */
        fun startWork(context: Context, withDelay: Boolean = false) {
            // This only allows the job to run on low battery; no network or other constraint is
            // added.
            val constraints = Constraints.Builder().setRequiresBatteryNotLow(false).build()

            val oneTimeRequestBuilder = OneTimeWorkRequest.Builder(SyncContactsWorker::class.java).setConstraints(constraints)

            if (withDelay) {
                oneTimeRequestBuilder.setInitialDelay(DELAY, TimeUnit.SECONDS)
            }

            // If a retry is requested, the backoff starts at 10 000 ms and grows exponentially.
            val oneTimeRequest = oneTimeRequestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000L, TimeUnit.MILLISECONDS).build()

            // The unique name is the class's simple name. then() starts SyncImportContactsWorker
            // only after this request finishes successfully.
            WorkManager.getInstance(context)
                .beginUniqueWork(SyncContactsWorker::class.java.simpleName, ExistingWorkPolicy.REPLACE, oneTimeRequest)
                .then(OneTimeWorkRequest.from(SyncImportContactsWorker::class.java))
                .enqueue()
        }
    }
}
