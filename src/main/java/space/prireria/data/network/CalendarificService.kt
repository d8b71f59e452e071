/*
 * Declares the Retrofit endpoints that the repository calls. Each one is a GET relative to the
 * base URL, sends its arguments as query parameters and returns the CalendarificResponse wrapper
 * typed by its payload.
 */
package space.prireria.data.network

import retrofit2.http.GET
import retrofit2.http.Query
import space.prireria.data.network.models.CalendarificResponse

interface CalendarificService {
    @GET("holidays")
    suspend fun holidays(
        @Query("api_key") apiKey: String,
        @Query("year") year: Int,
        @Query("country") countryCode: String,
        @Query("language") language: String,
        @Query("uuid") uuid: Boolean
    ): CalendarificResponse<CalendarificResponse.ResponseHolidays>

    @GET("languages")
    suspend fun languages(
        @Query("api_key") apiKey: String
    ): CalendarificResponse<CalendarificResponse.ResponseLanguages>

    @GET("countries")
    suspend fun countries(
        @Query("api_key") apiKey: String
    ): CalendarificResponse<CalendarificResponse.ResponseCountries>
}
