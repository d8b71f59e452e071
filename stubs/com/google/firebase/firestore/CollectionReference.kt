// Stand-in for Cloud Firestore's Query and CollectionReference: reading a collection's documents
// from the in-process store, ordered by id, and adding documents under new ids.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String
) {

    fun get(): Task<QuerySnapshot> = get(Source.DEFAULT)

    @Suppress("UNUSED_PARAMETER")
    fun get(source: Source): Task<QuerySnapshot> = completedTask {
        QuerySnapshot(firestore.store.list(collectionPath).map { (path, data) ->
            DocumentSnapshot(path.substringAfterLast('/'), data)
        })
    }
}

class CollectionReference internal constructor(
    firestore: FirebaseFirestore,
    path: String
) : Query(firestore, path) {

    init {
        require(path.split('/').size % 2 == 1) { "Invalid collection reference: $path" }
    }

    /**
     * A reference under a new random id; nothing is stored until it is written.
     */
    fun document(): DocumentReference = document(autoId())

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, "$collectionPath/${normalizePath(documentPath)}")

    fun add(data: Any): Task<DocumentReference> {
        val reference = document()
        val fields = BeanMapper.serializeDocument(data)
        return completedTask {
            firestore.store.commit(listOf(Write.Set(reference.path, fields, false)))
            reference
        }
    }
}
