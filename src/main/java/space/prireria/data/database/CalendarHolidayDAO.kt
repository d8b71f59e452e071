/*
 * Room queries over the holidays table, mostly offered in pairs: a blocking list and a LiveData
 * version that re-emits whenever the table changes. Lookups filter by a set of countries, by day
 * of month alone, or by full day, month and year; writes go through a delete by entity and a
 * replacing bulk insert. The plain-list methods run synchronously, so Room rejects them on the
 * main thread unless the database builder allows it.
 */
package space.prireria.data.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import space.prireria.data.models.CalendarHoliday

@Dao
interface CalendarHolidayDAO {
    @Query("SELECT * FROM holidays")
    fun getAll(): List<CalendarHoliday>

    @Query("SELECT * FROM holidays")
    fun getAllLive(): LiveData<List<CalendarHoliday>>

    /**
     * Room expands the collection into one bound parameter per element; an empty collection
     * matches no rows.
     */
    @Query("SELECT * FROM holidays WHERE country IN (:countries)")
    fun getAllByCountries(countries: Collection<String>): List<CalendarHoliday>

    @Query("SELECT * FROM holidays WHERE country IN (:countries)")
    fun getAllByCountriesLive(countries: Collection<String>): LiveData<List<CalendarHoliday>>

    /**
     * Matches the day of the month alone, so 5 returns holidays on the fifth of any month and
     * year.
     */
    @Query("SELECT * FROM holidays WHERE date = :dayInMonth")
    fun getAllByDay(dayInMonth: Int): List<CalendarHoliday>

    @Query("SELECT * FROM holidays WHERE date = :dayInMonth")
    fun getAllByDayLive(dayInMonth: Int): LiveData<List<CalendarHoliday>>

    /**
     * Title comparison is exact SQL equality, so a difference in case or spacing misses the row.
     */
    @Query("SELECT * FROM holidays WHERE country IN (:countries) AND title = :title")
    fun getAllByCountriesAndTitle(countries: Collection<String>, title: String): List<CalendarHoliday>

    /**
     * Rows are matched by the primary key of each given entity; entities with no stored row change
     * nothing.
     */
    @Delete
    fun delete(holidays: List<CalendarHoliday>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(holidays: List<CalendarHoliday>)

    /**
     * Matches the stored day of the month (the date column), month (1-based) and year.
     */
    @Query("SELECT * FROM holidays WHERE date = :dayInMonth AND month = :month AND year = :year")
    fun getAllByDay(dayInMonth: Int, month: Int, year: Int): List<CalendarHoliday>

    /**
     * LiveData form of the three-argument lookup; Room queries off the main thread and re-queries
     * when the table changes.
     */
    @Query("SELECT * FROM holidays WHERE date = :dayInMonth AND month = :month AND year = :year")
    fun getAllByDayLive(dayInMonth: Int, month: Int, year: Int): LiveData<List<CalendarHoliday>>

}
