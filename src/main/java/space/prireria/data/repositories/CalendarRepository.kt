package space.prireria.data.repositories

import androidx.lifecycle.LiveData
import space.prireria.data.database.CalendarCountryDAO
import space.prireria.data.database.CalendarHolidayDAO
import space.prireria.data.database.CalendarLanguageDAO
import space.prireria.data.exceptions.RemoteConfigEmptyException
import space.prireria.data.models.CalendarCountry
import space.prireria.data.models.CalendarHoliday
import space.prireria.data.models.CalendarLanguage
import space.prireria.data.network.CalendarificNetworkRepository
import space.prireria.data.network.models.CalendarificCountry
import space.prireria.data.network.models.CalendarificLanguage

/**
 * National calendars: languages, countries and holidays fetched from Calendarific and kept in the
 * local database. The remote calls block on the api key and the network, and the local non-live
 * calls on the database, so none of them may run on the main thread.
 */
class CalendarRepository(
    private val holidayDAO: CalendarHolidayDAO,
    private val languageDAO: CalendarLanguageDAO,
    private val countryDAO: CalendarCountryDAO,
    private val calendarificNetworkRepository: CalendarificNetworkRepository,
    private val remoteConfigRepository: RemoteConfigRepository
) {

    /**
     * @throws RemoteConfigEmptyException when Remote Config holds no api key
     */
    private fun apiKey(): String {
        val apiKey = remoteConfigRepository.getCalendarApiKey()
        if (apiKey.isEmpty()) throw RemoteConfigEmptyException("Calendarific api key is empty")
        return apiKey
    }

    suspend fun languagesRemote(): List<CalendarificLanguage> =
        calendarificNetworkRepository.languages(apiKey())

    suspend fun countriesRemote(): List<CalendarificCountry> =
        calendarificNetworkRepository.countries(apiKey())

    /**
     * Holidays of one country and year, named in the given language. The month is 1-based, as
     * Calendarific gives it; the local id joins country, date and Calendarific's uuid, so a later
     * fetch of the same holiday replaces its row.
     */
    suspend fun holidaysRemote(country: String, language: String, year: Int): List<CalendarHoliday> =
        calendarificNetworkRepository.holidays(apiKey(), year, country, language).map {
            CalendarHoliday(
                localUid = "${country}_${it.date.iso}_${it.uuid}",
                uuid = it.uuid,
                holidayTitle = it.name,
                description = it.description,
                holidayType = it.type.joinToString(", "),
                country = country,
                dateIso = it.date.iso,
                year = it.date.datetime["year"] ?: year,
                month = it.date.datetime["month"] ?: 0,
                day = it.date.datetime["day"] ?: 0
            )
        }

    fun setLanguagesLocal(languages: List<CalendarLanguage>) = languageDAO.insertAll(languages)

    fun setCountriesLocal(countries: List<CalendarCountry>) = countryDAO.insertAll(countries)

    fun setHolidaysLocal(holidays: List<CalendarHoliday>) = holidayDAO.insertAll(holidays)

    fun getCountriesLocal(): List<CalendarCountry> = countryDAO.getAll()

    fun getHolidaysLocal(countries: Set<String>): List<CalendarHoliday> =
        holidayDAO.getAllByCountries(countries)

    /**
     * Holidays of these countries whose title contains the query, ignoring case.
     */
    fun getHolidaysLocal(countries: Set<String>, query: String): List<CalendarHoliday> =
        holidayDAO.getAllByCountries(countries).filter { it.title.contains(query, ignoreCase = true) }

    /**
     * Holidays of every stored country on one day; the month is 1-based.
     */
    fun getHolidaysLocal(day: Int, month: Int, year: Int): List<CalendarHoliday> =
        holidayDAO.getAllByDay(day).filter { it.month == month && it.year == year }

    fun getHolidaysLocalLive(countries: Set<String>): LiveData<List<CalendarHoliday>> =
        holidayDAO.getAllByCountriesLive(countries)
}
