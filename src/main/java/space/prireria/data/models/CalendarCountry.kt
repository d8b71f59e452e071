package space.prireria.data.models

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * uuid is the only primary key, so a REPLACE insert overwrites a row sharing its uuid even if code
 * differs.
 */
@Entity(tableName = "countries", primaryKeys = ["uuid"])
data class CalendarCountry(@ColumnInfo(name = "uuid") var uuid: String, // unique id
                           @ColumnInfo(name = "code") var code: String, // base country code
                           @ColumnInfo(name = "name") var name: String? = null, // country name
                           @ColumnInfo(name = "languages") var languages: Int? = null, // Count of available languages
                           @ColumnInfo(name = "holidays_number") var holidaysNumber: Int) // Count of available holidays
