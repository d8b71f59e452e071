/*
 * A concrete EventListItem that can be passed through Android Parcels. Values go out through
 * writeToParcel and come back through the Parcel constructor, which CREATOR calls. Both must
 * handle the fields in the same order. A date-only constructor builds placeholder items that carry
 * just a day, month and year.
 */
package space.prireria.data.models

import android.os.Parcel
import android.os.Parcelable

class EventListItemHolder(
    override val id: String,
    override val title: String,
    override val description: String? = "",
    override val location: String? = "",
    override val type: String,
    override val year: Int,
    override val month: Int,
    override val day: Int
) : EventListItem {

    /**
     * Fills id and title with empty strings, leaves description and location null and sets type to
     * "once". Its arguments run day, month, year, the reverse of the primary constructor.
     */
    constructor(day: Int, month: Int, year: Int) : this(
        "", "", null, null, "once", year, month, day
    )

    /**
     * Reads id, title and type with !!, so a Parcel holding null for any of them throws here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as EventListItemHolder

        if (id != other.id) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (type != other.type) return false
        if (year != other.year) return false
        if (month != other.month) return false
        if (day != other.day) return false

        return true
    }

    /**
     * Combines the fields with the usual multiplier 31, so two items that equals accepts produce
     * the same hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        result = 31 * result + year
        result = 31 * result + month
        result = 31 * result + day
        return result
    }

    /**
     * Writes the fields in the exact order the Parcel constructor reads them back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(id)
            writeString(title)
            writeString(description)
            writeString(location)
            writeString(type)
            writeInt(year)
            writeInt(month)
            writeInt(day)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EventListItemHolder> {
        override fun createFromParcel(parcel: Parcel): EventListItemHolder {
            return EventListItemHolder(parcel)
        }

        override fun newArray(size: Int): Array<EventListItemHolder?> {
            return arrayOfNulls(size)
        }
    }
}
