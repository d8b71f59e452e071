/*
 * Fetches holidays, languages and countries from the Calendarific v2 REST API and returns only the
 * item lists. The init block builds one Retrofit client with an OkHttp network interceptor and a
 * Gson converter. Each suspend method calls the matching CalendarificService method and unwraps
 * response.items, so callers must invoke them from a coroutine.
 */
package space.prireria.data.network

import com.facebook.stetho.okhttp3.StethoInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import space.prireria.data.network.models.CalendarificCountry
import space.prireria.data.network.models.CalendarificHoliday
import space.prireria.data.network.models.CalendarificLanguage
import space.prireria.data.network.models.CalendarificResponse

class CalendarificNetworkRepository {

    private val apiService: CalendarificService

    suspend fun holidays(apiKey: String, year: Int, countryCode: String, language: String): List<CalendarificHoliday> {
        // Always request the uuid of each holiday
        return apiService.holidays(apiKey, year, countryCode, language, true).response.items
    }

    suspend fun languages(apiKey: String): List<CalendarificLanguage> {
        return apiService.languages(apiKey).response.items
    }

    suspend fun countries(apiKey: String): List<CalendarificCountry> {
        return apiService.countries(apiKey).response.items
    }

    companion object {
        /**
         * Default base URL. It ends with a slash, which Retrofit needs so that relative paths such
         * as holidays resolve under /api/v2/.
         */
        private var API_HOST = "https://calendarific.com/api/v2/"
    }

    init {
        // Stetho's interceptor is added as a network interceptor, so it sees each request as it is
        // sent on the wire.
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .addNetworkInterceptor(StethoInterceptor())
            .build()
        apiService = Retrofit.Builder()
                .baseUrl(System.getProperty("calendarific.base_url", API_HOST)) // a run may point it at a local server
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create()) //The backend returns a json so we instruct Retrofit to use the GSON parser
                .build()
                .create(CalendarificService::class.java)
    }

}
