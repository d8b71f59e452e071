package space.prireria.data.models

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Returns null when year, month or day is missing or holds Int.MIN_VALUE. The hour, minute and
 * second keep the current time of day, because only the date fields are set.
 */
fun Event.getDateCalendar(): Calendar? {
    val year = this.year ?: return null
    val month = this.month ?: return null
    val day = this.day ?: return null
    if (year == Int.MIN_VALUE || month == Int.MIN_VALUE || day == Int.MIN_VALUE) return null
    val cal = Calendar.getInstance()
    // The stored month is 1-based and Calendar months are 0-based, so month 3 becomes 2.
    cal.set(year, month - 1, day)
    return cal
}

fun Event.getDateTimeCalendar(): Calendar? {
    val cal = getDateCalendar() ?: return null
    // timeSeconds counts seconds from midnight, and null counts as 0. For example, 5400 gives hour
    // 1 and minute 90 % 60 = 30. Seconds and milliseconds are left at their current values.
    cal.set(Calendar.HOUR_OF_DAY, TimeUnit.SECONDS.toHours(this.timeSeconds ?: 0).toInt())
    cal.set(Calendar.MINUTE, TimeUnit.SECONDS.toMinutes(this.timeSeconds ?: 0).toInt() % 60)
    return cal
}

/**
 * Returns null when there is no time. For example, 3725 seconds formats as "01:02".
 */
fun Event.getTime(): String? {
    return this.timeSeconds?.let {
        String.format(
            "%02d:%02d",
            TimeUnit.SECONDS.toHours(this.timeSeconds ?: 0),
            TimeUnit.SECONDS.toMinutes(this.timeSeconds ?: 0) % 60
        )
    }
}

fun Event.anotherDay(event: Event): Boolean =
    this.year != event.year || this.month != event.month || this.day != event.day

/**
 * The list is created on the first add. Duplicate uids are not checked.
 */
fun Event.addParticipants(uid: String) {
    if (this.contacts == null) {
        this.contacts = mutableListOf(uid)
    } else {
        this.contacts?.add(uid)
    }
}

/**
 * Removes one matching entry. An emptied list is set back to null, so an event with no
 * participants looks the same as one that never had any.
 */
fun Event.removeParticipants(contactId: String) {
    this.contacts?.remove(contactId)
    this.contacts?.let { it ->
        if (it.size == 0) {
            this.contacts = null
        }
    }
}

/**
 * Keys are the stored field names, and values come from this event. A field that changed to null
 * is still included, with a null value.
 */
fun Event.getDiff(event: Event): Map<String, Any?> {
    val diff = mutableMapOf<String, Any?>()
    if (this.title != event.title) diff["title"] = this.title
    if (this.description != event.description) diff["description"] = this.description
    if (this.year != event.year) diff["year"] = this.year
    if (this.month != event.month) diff["month"] = this.month
    if (this.day != event.day) diff["day"] = this.day
    if (this.type != event.type) diff["type"] = this.type
    if (this.timeSeconds != event.timeSeconds) diff["time_in_day"] = this.timeSeconds
    if (this.dayId != event.dayId) diff["day_id"] = this.dayId
    if (this.contacts != event.contacts) diff["participants"] = this.contacts
    if (this.beforehandNotification != event.beforehandNotification) diff["beforehand_notification"] =
        this.beforehandNotification
    if (this.templateText != event.templateText) diff["template_text"] = this.templateText
    if (this.placeName != event.placeName) diff["place_name"] = this.placeName
    if (this.placeId != event.placeId) diff["place_id"] = this.placeId
    if (this.placeCoordinate != event.placeCoordinate) diff["place_coordinate"] =
        this.placeCoordinate
    return diff
}

fun List<Event>.getById(eventId: String): Event? = firstOrNull { it.id == eventId }

/**
 * Events of type "month" match on day alone, and "annual" events match on day and month. Any other
 * type never matches.
 */
fun List<Event>.filterByDate(day: Int, month: Int, year: Int): List<Event> {
    val filteredList = mutableListOf<Event>()
    forEach {
        if ((it.type == "once" && it.day == day && it.month == month && it.year == year)
            || (it.type == "month" && it.day == day)
            || (it.type == "annual" && it.day == day && it.month == month)
        ) filteredList.add(it)
    }
    return filteredList
}
