/*
 * Gson model of one entry from the languages endpoint, with optional name and native name.
 */
package space.prireria.data.network.models

import com.google.gson.annotations.SerializedName

data class CalendarificLanguage(
    @SerializedName("code") val code: String,
    @SerializedName("name") var name: String? = null,
    @SerializedName("nativeName") var nativeName: String? = null

)
