/*
 * Gson model of one entry from the holidays endpoint. Its date holds both an ISO string and a
 * datetime map from part names to integer values.
 */
package space.prireria.data.network.models

import com.google.gson.annotations.SerializedName

data class CalendarificHoliday(
    @SerializedName("date") val date: Date,
    @SerializedName("name") var name: String? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("uuid") var uuid: String,
    @SerializedName("type") val type: List<String>
) {
    data class Date(
        @SerializedName("iso") val iso: String,
        @SerializedName("datetime") val datetime: Map<String, Int>
    )
}
