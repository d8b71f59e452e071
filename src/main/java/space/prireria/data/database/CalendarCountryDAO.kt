/*
 * Room access to the countries table: loads every row, and bulk-inserts rows, replacing any row
 * whose primary key already exists.
 */
package space.prireria.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import space.prireria.data.models.CalendarCountry

@Dao
interface CalendarCountryDAO {
    @Query("SELECT * FROM countries")
    fun getAll(): List<CalendarCountry>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(countries: List<CalendarCountry>)
}
