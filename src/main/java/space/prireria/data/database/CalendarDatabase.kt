/*
 * Declares the Room database over the holiday, language and country entities at schema version 3,
 * exposing one DAO per entity; Room generates the accessor implementations.
 */
package space.prireria.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import space.prireria.data.models.CalendarCountry
import space.prireria.data.models.CalendarHoliday
import space.prireria.data.models.CalendarLanguage

@Database(
    entities = [CalendarHoliday::class, CalendarLanguage::class, CalendarCountry::class],
    version = 3
)
abstract class CalendarDatabase: RoomDatabase() {
    abstract fun holidays(): CalendarHolidayDAO
    abstract fun languages(): CalendarLanguageDAO
    abstract fun countries(): CalendarCountryDAO
}
