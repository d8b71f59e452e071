/*
 * Gives subclasses one-call writers for SharedPreferences. Each call opens its own editor and
 * applies it, which updates memory at once and writes to disk in the background.
 */
package space.prireria.data.repositories

import android.content.SharedPreferences

abstract class PreferencesBase {
    protected abstract val preferences: SharedPreferences


    private fun edit(): SharedPreferences.Editor {
        return preferences.edit()
    }

    protected fun putInt(key: String, value: Int) {
        edit().putInt(key, value).apply()
    }

    protected fun putLong(key: String, value: Long) {
        edit().putLong(key, value).apply()
    }

    /**
     * A null value removes the key.
     */
    protected fun putString(key: String, value: String?) {
        edit().putString(key, value).apply()
    }

    protected fun putBoolean(key: String, value: Boolean) {
        edit().putBoolean(key, value).apply()
    }

    protected fun putSet(key: String, value: Set<String>) {
        edit().putStringSet(key, value).apply()
    }

    protected fun removeVal(key: String) {
        edit().remove(key).apply()
    }
}
