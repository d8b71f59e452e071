// Stand-in for the Places SDK's Places: initialisation only; the place picker itself is answered by
// the host of a run (see widget/Autocomplete.kt).
package com.google.android.libraries.places.api

import android.content.Context

object Places {

    @Volatile
    private var apiKey: String? = null

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun initialize(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }

    @JvmStatic
    fun isInitialized(): Boolean = apiKey != null
}
