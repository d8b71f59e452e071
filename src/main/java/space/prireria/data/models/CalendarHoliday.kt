package space.prireria.data.models

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import java.util.Locale

/**
 * Two holidays are equal when localUid, title, year, month and day match. uuid, description, type,
 * country and dateIso play no part in equals or hashCode. The day of the month is stored in the
 * "date" column.
 */
@Entity(tableName = "holidays", primaryKeys = ["localUid"])
data class CalendarHoliday(var localUid: String,
                           var uuid: String,
                           @ColumnInfo(name = "title") var holidayTitle: String? = null,
                           override var description: String? = null,
                           @ColumnInfo(name = "type") val holidayType: String?,
                           val country: String,
                           val dateIso: String,
                           override val year: Int,
                           override val month: Int,
                           @ColumnInfo(name = "date") override val day: Int) : EventListItem {

  /**
   * A null type is reported as an empty string. title does the same for a null title.
   */
  override val type: String
    get() = holidayType ?: ""

  override val title: String
    get() = holidayTitle ?: ""

  override val id: String
    get() = localUid

  // Country name shown in the default locale's language, or null when no country is set
  override val location: String?
    get() {
      if (country.isEmpty()) return null
      val locale = Locale.getDefault()
      val language = locale.language
      // The name is translated into the device language. For example, language "de" with country
      // "FR" gives "Frankreich".
      return Locale(language, country).displayCountry
    }

  /**
   * Fields are read in exactly the order writeToParcel writes them, so changing one order without
   * the other shifts every later value. A null localUid, uuid, country or dateIso throws here.
   */
  @Ignore
  constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!,
      parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()!!,
      parcel.readString()!!, parcel.readInt(), parcel.readInt(), parcel.readInt())

  /**
   * This replaces the data-class equality. It must stay in step with hashCode, which hashes the
   * same five fields.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as CalendarHoliday

    if (localUid != other.localUid) return false
    if (holidayTitle != other.holidayTitle) return false
    if (year != other.year) return false
    if (month != other.month) return false
    if (day != other.day) return false

    return true
  }

  override fun hashCode(): Int {
    var result = localUid.hashCode()
    result = 31 * result + (holidayTitle?.hashCode() ?: 0)
    result = 31 * result + year
    result = 31 * result + month
    result = 31 * result + day
    return result
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(localUid)
    parcel.writeString(uuid)
    parcel.writeString(holidayTitle)
    parcel.writeString(description)
    parcel.writeString(holidayType)
    parcel.writeString(country)
    parcel.writeString(dateIso)
    parcel.writeInt(year)
    parcel.writeInt(month)
    parcel.writeInt(day)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<CalendarHoliday> {
    override fun createFromParcel(parcel: Parcel): CalendarHoliday {
      return CalendarHoliday(parcel)
    }

    override fun newArray(size: Int): Array<CalendarHoliday?> {
      return arrayOfNulls(size)
    }
  }
}
