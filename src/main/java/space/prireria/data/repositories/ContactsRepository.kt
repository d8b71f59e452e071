/*
 * Keeps the signed-in user's contacts in a Firestore subcollection under the contacts collection,
 * keyed by user id, and mirrors them in memory as LiveData. Writes go straight to Firestore. Reads
 * from the server or the cache reach the map through mapAllContacts, which replaces the whole map,
 * while updateContact patches one entry after a successful write. Each Firestore call needs a user
 * id from userHolder and does nothing, or returns false or empty, without one. Several methods
 * block on Tasks.await, so the calling thread matters.
 */
package space.prireria.data.repositories

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import space.prireria.data.helpers.isMainThread
import space.prireria.data.models.Contact
import space.prireria.logger.Logger

class ContactsRepository(
    private val context: Context,
    private val userHolder: UserHolder,
    private val defaultCoroutineExceptionHandler: CoroutineExceptionHandler
) {

    companion object {
        private const val CONTACTS_COLLECTION_NAME = "contacts"
        /**
         * Documents per write batch, which keeps each batch under Firestore's 500-write limit.
         * addContacts and removeAllContacts both split their work by this count.
         */
        private const val BATCH_SIZE = 499
        private const val OWN_CONTACTS_PATH = "synced"
    }

    /**
     * Maps document id to contact. It stays null until a sync, getAllContactsSynchronizly or
     * removeAllContacts posts a value.
     */
    @JvmField
    val allContacts = MutableLiveData<Map<String, Contact>>()
    private val db: FirebaseFirestore
    private var remoteSyncTask: Task<*>? = null

    init {
        db = FirebaseFirestore.getInstance()
        Logger.d("init ContactsRepository repo")
        // Firestore accepts settings only before the instance is first used, so they are set here.
        // Persistence makes the cache reads in syncLocalContacts possible.
        db.firestoreSettings = FirebaseFirestoreSettings.Builder()
            .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
            .setPersistenceEnabled(true)
            .build()
    }

    /**
     * Returns true as soon as the write is queued, not when it succeeds; a failure is only logged.
     * Firestore generates the document id.
     */
    fun addContact(item: Contact): Boolean {
        userHolder.id?.let { userId ->
            db.collection(CONTACTS_COLLECTION_NAME).document(userId)
                .collection(OWN_CONTACTS_PATH)
                .add(item).addOnFailureListener {
                    Logger.e(it)
                }
            return true
        } ?: return false
    }

    /**
     * Blocks until each batch commits, one batch after another, so it must not run on the main
     * thread.
     */
    fun addContacts(items: List<Contact>) {
        val userId = userHolder.id
        if (userId.isNullOrEmpty()) {
            return
        }
        // For example, 1000 items give ceil(1000 / 499) = 3 batches covering indexes 0..498,
        // 499..997 and 998..999. An empty list gives zero batches and nothing is written.
        val batchCount = Math.ceil(items.size.toDouble() / BATCH_SIZE).toInt()
        for (i in 0 until batchCount) {
            val batchTask = db.runBatch { batch ->
                val j = i * BATCH_SIZE
                val max = items.size.coerceAtMost((i + 1) * BATCH_SIZE)
                (j until max).forEach { index ->
                    val contactRef = db.collection(CONTACTS_COLLECTION_NAME)
                        .document(userId)
                        .collection(OWN_CONTACTS_PATH)
                        .document() // generate key
                    batch.set(contactRef, items[index])
                }
            }
            // Tasks.await throws if the batch fails, so later batches are never written, while
            // earlier ones stay committed.
            Tasks.await(batchTask)
        }
    }

    /**
     * item.id selects the document. Merge keeps stored fields that item leaves unset, and it
     * creates the document if it is missing.
     */
    fun updateContact(item: Contact): Boolean {
        userHolder.id?.let { userId ->
            db.collection(CONTACTS_COLLECTION_NAME).document(userId)
                .collection(OWN_CONTACTS_PATH)
                .document(item.id)
                .set(item, SetOptions.merge())
                .addOnSuccessListener {
                    // Until a first sync has set a value, the local map stays empty and this
                    // update is not reflected. Set at once (listeners run on the main thread), so
                    // the next update's listener builds on this map and a pending post wins.
                    allContacts.value?.toMutableMap()?.let {
                        it[item.id] = item
                        allContacts.value = it
                    }
                }.addOnFailureListener {
                    Logger.e(it)
                }
            return true
        } ?: return false
    }

    fun syncRemoteContacts() {
        Logger.d("syncRemoteContacts start")
        syncContacts(Source.SERVER)
    }

    fun syncLocalContacts() {
        Logger.d("syncLocalContacts start")
        syncContacts(Source.CACHE)
    }

    /**
     * A server failure retries once from the cache, and a cache failure stops there. Off the main
     * thread this waits for the first read; on the main thread it returns at once, and the map
     * updates later through the listener.
     */
    private fun syncContacts(source: Source) {
        userHolder.id?.let { userId ->
            val syncTask =
              db.collection(CONTACTS_COLLECTION_NAME).document(userId)
                .collection(OWN_CONTACTS_PATH)
                .get(source)
                .addOnSuccessListener { documents ->
                    mapAllContacts(documents.documents)
                }.addOnFailureListener {
                    if (source == Source.SERVER) {
                        syncContacts(Source.CACHE)
                    }
                    Logger.e(it)
                }
            if (!isMainThread()) {
                Tasks.await(syncTask)
            }
        }
    }


    /**
     * Reads the stored contacts and waits for them, so this must not run on the main thread. The
     * in-memory map is refreshed with the same documents. With no user it returns an empty list.
     */
    fun getAllContactsSynchronizly(): List<Contact> {
        val userId = userHolder.id ?: return emptyList()
        val documents = Tasks.await(
            db.collection(CONTACTS_COLLECTION_NAME).document(userId)
                .collection(OWN_CONTACTS_PATH)
                .get()
        ).documents
        mapAllContacts(documents)
        // The document id overwrites any id held in the stored data, and a document that does not
        // convert becomes an empty Contact.
        return documents.map { (it.toObject(Contact::class.java) ?: Contact()).apply { id = it.id } }
    }

    private fun mapAllContacts(documents: List<DocumentSnapshot>) {
        // Conversion runs in a GlobalScope coroutine, and postValue delivers the result on the
        // main thread. The map therefore changes after this method returns.
        GlobalScope.launch(defaultCoroutineExceptionHandler) {
            allContacts.postValue(documents.associate {
                it.id to (it.toObject(Contact::class.java) ?: Contact()).apply {
                    id = it.id
                }
            })
        }
    }

    /**
     * Returns at once. The LiveData later receives true once every batch has deleted its
     * documents, or false if there is no user or a batch fails.
     */
    fun removeAllContacts(): LiveData<Boolean> {
        val livedata = MutableLiveData<Boolean>()
        GlobalScope.launch(defaultCoroutineExceptionHandler) {
            userHolder.id?.takeIf { it.isNotEmpty() }?.let { userId ->
                delay(2000L)
                val contacts = db.collection(CONTACTS_COLLECTION_NAME).document(userId).collection(OWN_CONTACTS_PATH)
                val documents = Tasks.await(contacts.get()).documents
                // One batch per BATCH_SIZE documents, as addContacts writes them.
                Tasks.whenAll(documents.chunked(BATCH_SIZE).map { chunk ->
                    db.runBatch { batch -> chunk.forEach { batch.delete(contacts.document(it.id)) } }
                }).addOnSuccessListener {
                    // The map is cleared only after every delete has succeeded.
                    allContacts.postValue(emptyMap())
                    livedata.postValue(true)
                }.addOnFailureListener {
                    Logger.e(it)
                    livedata.postValue(false)
                }
            } ?: livedata.postValue(false)
        }
        return livedata
    }

    @Synchronized
    fun getAllContacts(): LiveData<Map<String, Contact>> = allContacts

    /**
     * Emits null when the id is absent. Like any Transformations.map, it only updates while it is
     * observed.
     */
    fun getContactById(contactId: String): LiveData<Contact?> = Transformations.map(getAllContacts()) {
        it[contactId]
    }

    /**
     * Keeps the order of contactIds and skips ids that have no contact.
     */
    fun getContactsByIds(contactIds: Collection<String>): LiveData<Collection<Contact>> =
        Transformations.map(getAllContacts()) {
            if (contactIds.isEmpty()) {
                return@map emptyList<Contact>()
            }

            return@map getAllContacts().value?.let { allOurContacts ->
                contactIds.mapNotNull {
                    allOurContacts[it]
                }

            } ?: emptyList<Contact>()

        }
}
