/*
 * Room entity for the "languages" table, keyed by code, with optional names.
 */
package space.prireria.data.models

import androidx.room.Entity

@Entity(tableName = "languages", primaryKeys = ["code"])
data class CalendarLanguage(var code: String = "",
                            var name: String? = null,
                            var nativeName: String? = null)
