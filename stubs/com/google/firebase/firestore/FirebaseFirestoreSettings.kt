// Stand-in for Cloud Firestore's FirebaseFirestoreSettings: kept as given; the in-process store
// behaves the same whatever they say.
package com.google.firebase.firestore

class FirebaseFirestoreSettings private constructor(
    val cacheSizeBytes: Long,
    val isPersistenceEnabled: Boolean
) {

    class Builder {
        private var cacheSizeBytes = DEFAULT_CACHE_SIZE_BYTES
        private var persistenceEnabled = true

        fun setCacheSizeBytes(value: Long): Builder = apply { cacheSizeBytes = value }

        fun setPersistenceEnabled(value: Boolean): Builder = apply { persistenceEnabled = value }

        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings(cacheSizeBytes, persistenceEnabled)
    }

    companion object {
        const val CACHE_SIZE_UNLIMITED = -1L
        private const val DEFAULT_CACHE_SIZE_BYTES = 100L * 1024 * 1024
    }
}
