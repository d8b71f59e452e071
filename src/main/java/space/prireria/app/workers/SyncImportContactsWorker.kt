/*
 * Tags stored contacts with the messenger apps they use. With contacts permission, each of three
 * messenger account types is handled in turn: its raw contacts are queried, the first phone row of
 * each contact is read, and each number is matched against the numbers of stored contacts. On a
 * match the messenger affiliation is recorded and the contact is saved. The worker returns success
 * in every case, including when permission is missing.
 */
package space.prireria.app.workers

import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import space.prireria.app.extentions.isContactsPermissionGranted
import space.prireria.data.models.AppsFieldTypes
import space.prireria.data.models.AppsPackages
import space.prireria.data.models.Contact
import space.prireria.data.models.ContactImportApp
import space.prireria.data.repositories.ContactsRepository

import timber.log.Timber

class SyncImportContactsWorker(val context: Context,
                               params: WorkerParameters) : CoroutineWorker(context, params), KoinComponent {

    /**
     * Injected lazily through Koin, so it is resolved on first use inside doWork.
     */
    private val contactsRepository : ContactsRepository by inject()

    /**
     * Runs on the IO dispatcher because every content query and repository call below is blocking.
     */
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        if (context.isContactsPermissionGranted()) {
            val appPackageList = listOf(AppsPackages.TELEGRAM.packagePath,
                AppsPackages.WHATSAPP.packagePath,
                AppsPackages.VIBER.packagePath)
            for (appPackageName in appPackageList) {
                processContactsForPackageName(appPackageName)
            }
        }
        Result.success()
    }

    private fun processContactsForPackageName(packageName: String) {
        // A null cursor is allowed, because getAppContacts treats it as having no rows.
        val contactCursor = getAppCursor(packageName)
        val contactsFromApp = getAppContacts(contactCursor)
        Timber.d("contactList size is ${contactsFromApp.size} for app = $packageName")
        // The app cursor is closed only after getAppContacts has walked every row.
        contactCursor?.close()

        // When the app has no contacts, the stored contacts are not read at all.
        if (contactsFromApp.isNotEmpty())
            compareAndUpdateContacts(contactsFromApp, getContactsFromDb(), packageName)
    }

    private fun getAppCursor(app: String): Cursor? {
        val contentResolver = context.contentResolver
        val uri = ContactsContract.RawContacts.CONTENT_URI
        // Filters raw contacts by ACCOUNT_TYPE equal to the package path, which is passed in as a
        // bound argument.
        val selection = ContactsContract.RawContacts.ACCOUNT_TYPE + "= ?"
        val projection = arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID)
        val selectionArgs = arrayOf<String>(app)
        return contentResolver?.query(uri, projection, selection, selectionArgs, null)
    }

    private fun getContactsCursor(app_contact_id: String): Cursor? {
        val contentResolver = context.contentResolver
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI

        val projection = arrayOf<String>(ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        // One query is made per contact id, so N raw contacts cost N extra queries.
        val selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?"
        val selectionArgs = arrayOf(app_contact_id)
        return contentResolver?.query(uri, projection, selection, selectionArgs, null)
    }

    private fun getAppContacts(contactCursor: Cursor?): List<ContactImportApp> {
        val contactList = mutableListOf<ContactImportApp>()

        // For a null or empty cursor, moveToFirst is not true, so an empty list is returned.
        if (contactCursor?.moveToFirst() == true) {
            do {
                val contactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID))
                // Rows with a null contact id are skipped. Two raw contacts with the same contact
                // id add two entries.
                contactId?.let {
                    // getContactData closes the phone cursor itself. A null result, meaning no
                    // phone rows, is dropped.
                    with(getContactData(getContactsCursor(contactId))) {
                        this?.let { contactList.add(it) }
                    }
                }

            } while (contactCursor.moveToNext())
        }
        return contactList
    }

    private fun getContactData(appContactCursor: Cursor?): ContactImportApp? {

        var contactImportApp: ContactImportApp? = null
        with(appContactCursor) {
            // Only the first phone row is read, so a contact with several numbers contributes only
            // one of them.
            if (this?.moveToFirst() == true) {
                val contactID = getString(this.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID))
                val name = getString(this.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                val phoneNumber = getString(this.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                contactImportApp = ContactImportApp(contactID, name, phoneNumber)
            }
        }
        // Closed whether or not a row was read.
        appContactCursor?.close()
        return contactImportApp
    }

    private fun getContactsFromDb(): List<Contact> {
        // Read from the store, so contacts that SyncContactsWorker has just written are seen too.
        return contactsRepository.getAllContactsSynchronizly()
    }

    private fun compareAndUpdateContacts(contactsFromApp: List<ContactImportApp>, contactsFromDB: List<Contact>, app: String) {
        // This is the locale's region code, for example "US", used to format the app number and
        // the stored number alike.
        val countryCode = Locale.getDefault().country
        var count = 0

        // Each stored contact gets at most one match per app, and contacts without phone numbers
        // are skipped.
        outer@ for (contact in contactsFromDB) {
            contact.phoneNumbers ?: continue
            for (contactFromApp in contactsFromApp) {
                val appNumber = PhoneNumberUtils.formatNumber(contactFromApp.contactPhone, countryCode)

                // The numbers are the keys of the phoneNumbers map.
                for (pNumber in contact.phoneNumbers?.entries!!) {
                    val numberToCompare = PhoneNumberUtils.formatNumber(pNumber.key, countryCode)
                    // PhoneNumberUtils.compare matches loosely rather than requiring identical
                    // strings.
                    if (PhoneNumberUtils.compare(numberToCompare, appNumber)) {
                        //phone number matched. check for update
                        if (setAppAffilation(contact, appNumber, app)) {
                            contactsRepository.updateContact(contact)
                            count++
                        }
                        // The first match ends work on this contact and moves on to the next
                        // stored contact, so each contact is saved at most once per app.
                        continue@outer
                    }
                }
            }
        }
        // count is the number of contacts actually saved, not the number of matches.
        Timber.d("Application $app added to $count contacts")
    }

    private fun setAppAffilation(contact: Contact, phoneNumber: String, app: String): Boolean {
        // Maps the package to its field type. An unknown package logs and returns false, so
        // nothing is saved.
        val types = when (app) {
            AppsPackages.TELEGRAM.packagePath -> AppsFieldTypes.TELEGRAM
            AppsPackages.WHATSAPP.packagePath -> AppsFieldTypes.WHATSAPP
            AppsPackages.VIBER.packagePath -> AppsFieldTypes.VIBER
            else -> {
                Timber.d("Wrong app type $app")
                return false
            }
        }
        // Because the formatted number is what gets stored, a rerun with unchanged data finds it
        // equal here and saves nothing.
        if (contact.getApp(types) == phoneNumber) {
            //no need to update
            return false
        }
        // The contact is changed in place. The caller persists it when this returns true.
        contact.addApp(phoneNumber, types)
        return true
    }

}
