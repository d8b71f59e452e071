/*
 * Room access to the languages table: loads every row synchronously and bulk-inserts, replacing
 * rows whose primary key already exists.
 */
package space.prireria.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import space.prireria.data.models.CalendarLanguage

@Dao
interface CalendarLanguageDAO {
    @Query("SELECT * FROM languages")
    fun getAll(): List<CalendarLanguage>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(languages: List<CalendarLanguage>)

}
