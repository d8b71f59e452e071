/*
 * Gson model of one entry from the countries endpoint. SerializedName maps JSON keys such as
 * iso-3166 onto Kotlin property names.
 */
package space.prireria.data.network.models

import com.google.gson.annotations.SerializedName

data class CalendarificCountry(
    @SerializedName("iso-3166") val code: String,
    @SerializedName("country_name") var name: String? = null,
    @SerializedName("supported_languages") var languages: Int? = null,
    @SerializedName("uuid") var uuid: String,
    @SerializedName("total_holidays") val holidaysNumber: Int
)
