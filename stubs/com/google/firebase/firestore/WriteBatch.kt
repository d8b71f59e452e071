// Stand-in for Cloud Firestore's WriteBatch: writes gathered and then applied to the in-process
// store all together by commit().
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {

    private val writes = mutableListOf<Write>()
    private var committed = false

    fun set(documentRef: DocumentReference, data: Any): WriteBatch =
        set(documentRef, data, null)

    /**
     * Unlike Cloud Firestore, which throws IllegalArgumentException when a document reference
     * comes from another Firestore instance, this stub never checks where the reference comes
     * from.
     */
    fun set(documentRef: DocumentReference, data: Any, options: SetOptions?): WriteBatch = apply {
        checkOpen()
        writes.add(Write.Set(documentRef.path, BeanMapper.serializeDocument(data), options?.merge == true))
    }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = apply {
        checkOpen()
        writes.add(Write.Update(documentRef.path, BeanMapper.serializeFields(data)))
    }

    fun delete(documentRef: DocumentReference): WriteBatch = apply {
        checkOpen()
        writes.add(Write.Delete(documentRef.path))
    }

    fun commit(): Task<Void> {
        checkOpen()
        committed = true
        return completedTask {
            firestore.store.commit(writes)
            null
        }
    }

    private fun checkOpen() {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
    }

    fun interface Function {
        fun apply(batch: WriteBatch)
    }
}
