// Stand-in for Cloud Firestore's DocumentReference: one document's path in the in-process store.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    val path: String
) {

    init {
        require(path.split('/').size % 2 == 0) { "Invalid document reference: $path" }
    }

    val id: String
        get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, "$path/${normalizePath(collectionPath)}")

    fun set(data: Any): Task<Void> = firestore.batch().set(this, data).commit()

    fun set(data: Any, options: SetOptions): Task<Void> = firestore.batch().set(this, data, options).commit()

    fun update(data: Map<String, Any?>): Task<Void> = firestore.batch().update(this, data).commit()

    fun delete(): Task<Void> = firestore.batch().delete(this).commit()

    fun get(): Task<DocumentSnapshot> = get(Source.DEFAULT)

    /**
     * Source is ignored here; Firestore reads CACHE only from the cache and SERVER only from the
     * server.
     */
    @Suppress("UNUSED_PARAMETER")
    fun get(source: Source): Task<DocumentSnapshot> = completedTask {
        DocumentSnapshot(id, firestore.store.read(path))
    }

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path

    override fun hashCode(): Int = path.hashCode()
}
