/*
 * Models the Calendarific JSON envelope for Gson: meta holds the status code, and response is
 * typed as one of the nested holders.
 */
package space.prireria.data.network.models

import com.google.gson.annotations.SerializedName

data class CalendarificResponse<T>(val meta: Meta, val response: T) {
    data class Meta(val code: Int)

    /**
     * Each holder maps its own JSON list key to items, so all three lists are read the same way.
     */
    data class ResponseHolidays(
        @SerializedName("holidays") val items: List<CalendarificHoliday>,
        @SerializedName("url") val url: String
    )

    data class ResponseCountries(
        @SerializedName("countries") val items: List<CalendarificCountry>,
        @SerializedName("url") val url: String
    )

    data class ResponseLanguages(
        @SerializedName("languages") val items: List<CalendarificLanguage>,
        @SerializedName("url") val url: String
    )
}
