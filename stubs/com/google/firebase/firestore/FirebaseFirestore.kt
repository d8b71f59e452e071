// Stand-in for Cloud Firestore's FirebaseFirestore: one document store inside the process, shared
// by every getInstance(), holding documents as field maps by their collection/document path.
// Every call answers with a served gms Task that is already complete when it is returned, so
// Tasks.await off the main thread returns at once and listeners run on the main thread as usual.
// clearPersistence() empties the store (tests use it between cases).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.security.SecureRandom
import java.util.TreeMap

class FirebaseFirestore private constructor() {

    /**
     * Kept as given; the in-process store works the same with any settings.
     */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    internal val store = DocumentStore()

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, normalizePath(collectionPath))

    fun batch(): WriteBatch = WriteBatch(this)

    /**
     * Runs [function] on a new batch and commits it; an exception thrown by [function] fails the
     * task and nothing is written.
     */
    fun runBatch(function: WriteBatch.Function): Task<Void> {
        val batch = WriteBatch(this)
        return try {
            function.apply(batch)
            batch.commit()
        } catch (e: Exception) {
            failedTask(e)
        }
    }

    fun clearPersistence(): Task<Void> = completedTask {
        store.clear()
        null
    }

    companion object {
        private val shared: FirebaseFirestore by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

/**
 * The documents, keyed by full path ("events/uid/own/docId"), kept in path order so a collection
 * lists its documents ordered by id.
 */
internal class DocumentStore {

    private val documents = TreeMap<String, Map<String, Any?>>()

    @Synchronized
    fun read(path: String): Map<String, Any?>? = documents[path]?.let { deepCopyMap(it) }

    @Synchronized
    fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> {
        val prefix = "$collectionPath/"
        return documents.tailMap(prefix).entries
            .takeWhile { it.key.startsWith(prefix) }
            .filter { !it.key.substring(prefix.length).contains('/') }
            .map { it.key to deepCopyMap(it.value) }
    }

    @Synchronized
    fun clear() = documents.clear()

    /**
     * Applies [writes] all together: an update of a missing document fails the whole group before
     * anything is changed.
     */
    @Synchronized
    fun commit(writes: List<Write>) {
        val staged = HashMap<String, Map<String, Any?>?>()
        fun current(path: String): Map<String, Any?>? =
            if (staged.containsKey(path)) staged[path] else documents[path]

        writes.forEach { write ->
            when (write) {
                is Write.Set -> {
                    val existing = current(write.path)
                    staged[write.path] = if (write.merge && existing != null) {
                        mergeMaps(existing, write.data)
                    } else {
                        write.data
                    }
                }
                is Write.Update -> {
                    val existing = current(write.path) ?: throw FirebaseFirestoreException(
                        "No document to update: ${write.path}", FirebaseFirestoreException.Code.NOT_FOUND
                    )
                    val updated = deepCopyMap(existing)
                    write.fields.forEach { (fieldPath, value) -> setFieldPath(updated, fieldPath, value) }
                    staged[write.path] = updated
                }
                is Write.Delete -> staged[write.path] = null
            }
        }
        staged.forEach { (path, data) ->
            if (data == null) documents.remove(path) else documents[path] = data
        }
    }

    private fun mergeMaps(base: Map<String, Any?>, changes: Map<String, Any?>): Map<String, Any?> {
        val result = LinkedHashMap(base)
        changes.forEach { (key, value) ->
            val old = result[key]
            @Suppress("UNCHECKED_CAST")
            result[key] = if (old is Map<*, *> && value is Map<*, *>) {
                mergeMaps(old as Map<String, Any?>, value as Map<String, Any?>)
            } else {
                value
            }
        }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    private fun setFieldPath(target: MutableMap<String, Any?>, fieldPath: String, value: Any?) {
        val parts = fieldPath.split('.')
        var map = target
        parts.dropLast(1).forEach { part ->
            val next = (map[part] as? Map<String, Any?>)?.let { LinkedHashMap(it) } ?: LinkedHashMap()
            map[part] = next
            map = next
        }
        map[parts.last()] = value
    }
}

internal sealed class Write(val path: String) {
    class Set(path: String, val data: Map<String, Any?>, val merge: Boolean) : Write(path)
    class Update(path: String, val fields: Map<String, Any?>) : Write(path)
    class Delete(path: String) : Write(path)
}

private val random = SecureRandom()
private const val AUTO_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

internal fun autoId(): String = (1..20).map { AUTO_ID_CHARS[random.nextInt(AUTO_ID_CHARS.length)] }
    .joinToString("")

internal fun normalizePath(path: String): String {
    val trimmed = path.trim('/')
    require(trimmed.isNotEmpty() && trimmed.split('/').none { it.isEmpty() }) { "Invalid path: $path" }
    return trimmed
}

@Suppress("UNCHECKED_CAST")
internal fun deepCopyMap(map: Map<String, Any?>): MutableMap<String, Any?> =
    map.entries.associateTo(LinkedHashMap()) { it.key to deepCopyValue(it.value) }

private fun deepCopyValue(value: Any?): Any? = when (value) {
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to deepCopyValue(it.value) }
    is List<*> -> value.mapTo(ArrayList()) { deepCopyValue(it) }
    else -> value
}

/**
 * A task already completed with what [block] returns, or failed with what it throws.
 */
internal fun <T> completedTask(block: () -> T?): Task<T> {
    val source = TaskCompletionSource<T>()
    try {
        source.setResult(block())
    } catch (e: Exception) {
        source.setException(e)
    }
    return source.task
}

internal fun <T> failedTask(e: Exception): Task<T> {
    val source = TaskCompletionSource<T>()
    source.setException(e)
    return source.task
}
