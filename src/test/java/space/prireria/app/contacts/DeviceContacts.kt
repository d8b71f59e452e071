package space.prireria.app.contacts

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import org.robolectric.Robolectric

/**
 * The device's contacts book for the tests: a content provider under ContactsContract's authority serving the
 * contacts, data and raw-contacts rows the sync workers query. Selections of the form `column = ?` / `column > ?`
 * (joined by AND) are applied; rows are kept in memory, cleared by [install].
 */
class DeviceContacts : ContentProvider() {

    companion object {
        private val contacts = mutableListOf<Map<String, Any?>>()
        private val data = mutableListOf<Map<String, Any?>>()
        private val rawContacts = mutableListOf<Map<String, Any?>>()

        /** Registers the provider for this test with an empty book. */
        fun install(app: Application) {
            contacts.clear(); data.clear(); rawContacts.clear()
            Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        }

        /**
         * Adds a contact with [phones] (mobile) and [emails]; [apps] are the messenger account types (e.g.
         * "com.whatsapp") that hold a raw contact for it. Returns the contact's id.
         */
        fun add(
            name: String, phones: List<String> = emptyList(), emails: List<String> = emptyList(),
            apps: List<String> = emptyList(), updated: Long = System.currentTimeMillis()
        ): Long {
            val id = (contacts.size + 1).toLong()
            contacts += mapOf("_id" to id, "display_name" to name, "contact_last_updated_timestamp" to updated)
            val (given, family) = name.split(" ").let { it.first() to it.drop(1).joinToString(" ") }
            addData(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, given, family)
            phones.forEach { addData(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, it, CommonDataKinds.Phone.TYPE_MOBILE) }
            emails.forEach { addData(id, CommonDataKinds.Email.CONTENT_ITEM_TYPE, it, CommonDataKinds.Email.TYPE_HOME) }
            apps.forEach { rawContacts += mapOf("_id" to rawContacts.size + 100L, "contact_id" to id, "account_type" to it) }
            return id
        }

        /** Gives the contact named [name] another e-mail address, as an edit on the device would. */
        fun addEmail(name: String, email: String) {
            val index = contacts.indexOfFirst { it["display_name"] == name }
            contacts[index] = contacts[index] + ("contact_last_updated_timestamp" to System.currentTimeMillis())
            addData(contacts[index]["_id"] as Long, CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, CommonDataKinds.Email.TYPE_HOME)
        }

        private fun addData(contactId: Long, mime: String, data1: String, data2: Any?, data3: Any? = null) {
            val name = contacts.first { it["_id"] == contactId }["display_name"]
            data += mapOf(
                "_id" to data.size + 1000L, "contact_id" to contactId, "mimetype" to mime,
                "data1" to data1, "data2" to data2, "data3" to data3, "data15" to null, "display_name" to name
            )
        }
    }

    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val rows = when (uri.path) {
            "/contacts" -> contacts
            "/data" -> data
            "/data/phones" -> data.filter { it["mimetype"] == CommonDataKinds.Phone.CONTENT_ITEM_TYPE }
            "/raw_contacts" -> rawContacts
            else -> emptyList()
        }.toList()
        val conditions = selection?.split(Regex("(?i)\\s+AND\\s+"))?.map {
            val match = Regex("\\s*(\\w+)\\s*([=>])\\s*\\?\\s*").matchEntire(it) ?: error("Unsupported selection $it")
            match.groupValues[1] to match.groupValues[2]
        } ?: emptyList()
        val matching = rows.filter { row ->
            conditions.withIndex().all { (i, condition) ->
                val value = row[condition.first]?.toString()
                val arg = selectionArgs!![i]
                if (condition.second == "=") value == arg else (value?.toLong() ?: 0) > arg.toLong()
            }
        }
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply { matching.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
