/*
 * Defines a dated, titled event entry that can be sorted and passed between Android components as
 * a Parcelable.
 */
package space.prireria.data.models

import android.os.Parcelable

interface EventListItem : Comparable<EventListItem>, Parcelable {
    val id: String
    val title: String
    val description: String?
    val location: String?
    val type: String
    val year: Int
    val month: Int
    val day: Int

    /**
     * Sorts by year, then month, then day, then title. For example, 2023-05-01 sorts after
     * 2023-04-30 because month 5 beats month 4.
     */
    override fun compareTo(other: EventListItem): Int {
        if (this.year != other.year) return this.year.compareTo(other.year)

        if (this.month != other.month) return this.month.compareTo(other.month)

        return if (this.day != other.day) this.day.compareTo(other.day)
        else return this.title.compareTo(other.title)
    }

    companion object {
        const val PARCELABLE_KEY = "EventListItem"
    }
}
