// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: the values come from a local setting
// that a run supplies, never from the app. fetchAndActivate() reads them: first the properties file
// named by the system property "remoteconfig.file" (if any), then every system property
// "remoteconfig.<key>", which wins. getString(key) answers the activated value, "" when unset.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.util.Properties

class FirebaseRemoteConfig private constructor() {

    @Volatile
    private var active: Map<String, String> = emptyMap()

    /**
     * Completes with true when the fetched values differ from the active ones.
     */
    fun fetchAndActivate(): Task<Boolean> {
        val source = TaskCompletionSource<Boolean>()
        try {
            val fetched = fetch()
            val changed = fetched != active
            active = fetched
            source.setResult(changed)
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    fun getString(key: String): String = active[key] ?: DEFAULT_VALUE_FOR_STRING

    private fun fetch(): Map<String, String> {
        val values = LinkedHashMap<String, String>()
        System.getProperty(FILE_PROPERTY)?.let { path ->
            val properties = Properties()
            File(path).inputStream().use { properties.load(it) }
            properties.stringPropertyNames().forEach { values[it] = properties.getProperty(it) }
        }
        System.getProperties().stringPropertyNames()
            .filter { it.startsWith(PROPERTY_PREFIX) && it != FILE_PROPERTY }
            .forEach { values[it.removePrefix(PROPERTY_PREFIX)] = System.getProperty(it) }
        return values
    }

    companion object {
        const val DEFAULT_VALUE_FOR_STRING = ""
        private const val PROPERTY_PREFIX = "remoteconfig."
        private const val FILE_PROPERTY = "remoteconfig.file"

        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
