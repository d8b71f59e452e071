/*
 * Models a calendar event that is mapped to and from Firestore, with each stored property read and
 * written under the snake_case key in the companion object. Year, month and day hold Int.MIN_VALUE
 * while unset. The time of day is held as seconds since midnight. The extension functions turn
 * these fields into Calendar values or an HH:mm string. Events order by date, then time, then
 * title. Further helpers copy an event, edit its participant list, build a map of changed fields,
 * and select the events that fall on a given date by recurrence type.
 */
package space.prireria.data.models

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import java.util.Calendar
import java.util.concurrent.TimeUnit
import space.prireria.data.Constants.EMPTY_STRING

/**
 * Stored fields that this class does not declare are ignored when a document is read. Because
 * every constructor parameter has a default, Kotlin also generates the no-argument constructor
 * that Firestore mapping needs.
 */
@IgnoreExtraProperties
data class Event(
    @get:PropertyName(TITLE)
    @set:PropertyName(TITLE)
    var title: String = EMPTY_STRING,
    @get:PropertyName(DESCRIPTION)
    @set:PropertyName(DESCRIPTION)
    var description: String? = null,
    @get:PropertyName(YEAR)
    @set:PropertyName(YEAR)
    var year: Int = Int.MIN_VALUE,
    @get:PropertyName(MONTH)
    @set:PropertyName(MONTH)
    var month: Int = Int.MIN_VALUE,
    @get:PropertyName(DAY)
    @set:PropertyName(DAY)
    var day: Int = Int.MIN_VALUE,
    @get:PropertyName(TYPE)
    @set:PropertyName(TYPE)
    var type: String = DEFAULT_TYPE,
    @get:PropertyName(TIME_SECONDS)
    @set:PropertyName(TIME_SECONDS)
    var timeSeconds: Long? = null,
    @get:PropertyName(DAY_ID)
    @set:PropertyName(DAY_ID)
    var dayId: String? = null,
    @get:PropertyName(OWNER_ID)
    @set:PropertyName(OWNER_ID)
    var ownerId: String? = null,
    @get:PropertyName(CONTACTS)
    @set:PropertyName(CONTACTS)
    var contacts: MutableList<String>? = null,
    @get:PropertyName(BEFOREHAND_NOTIFICATION)
    @set:PropertyName(BEFOREHAND_NOTIFICATION)
    var beforehandNotification: String? = NOTIFICATION_DEFAULT,
    @get:PropertyName(TEMPLATE_TEXT)
    @set:PropertyName(TEMPLATE_TEXT)
    var templateText: String = EMPTY_STRING,
    @get:PropertyName(PLACE_NAME)
    @set:PropertyName(PLACE_NAME)
    var placeName: String = EMPTY_STRING,
    @get:PropertyName(PLACE_ID)
    @set:PropertyName(PLACE_ID)
    var placeId: String = EMPTY_STRING,
    @get:PropertyName(PLACE_COORDINATE)
    @set:PropertyName(PLACE_COORDINATE)
    var placeCoordinate: GeoPoint? = null
) : Comparable<Event> {

    // Exclude on the getter keeps id out of the written data. The data-class copy() does not carry
    // this body property and resets it to empty, so copyThis sets it again.
    @get:Exclude
    var id: String = EMPTY_STRING

    // Month is stored as given, and getDateCalendar subtracts one from it, so this expects 1 to
    // 12.
    fun setDate(year: Int, month: Int, dayOfMonth: Int) {
        this.month = month
        this.day = dayOfMonth
        this.year = year
    }

    // For example, 14 hours and 30 minutes give 14 × 3600 + 30 × 60 = 52200 seconds.
    fun setTime(hours: Long, minutes: Long) {
        timeSeconds = TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes)
    }

    fun setTime(hours: Int, minutes: Int) = setTime(hours.toLong(), minutes.toLong())

    fun hasTime(): Boolean {
        return timeSeconds != null
    }

    // Unset dates hold Int.MIN_VALUE, so they sort before any real date. Only date, time and title
    // take part in the ordering, so two events that differ in any other field compare as 0.
    override fun compareTo(other: Event): Int {
        return when {
            this.year != other.year -> this.year.compareTo(other.year)
            this.month != other.month -> this.month.compareTo(other.month)
            this.day != other.day -> this.day.compareTo(other.day)
            // A missing time counts as the start of the day
            this.timeSeconds != other.timeSeconds -> (this.timeSeconds ?: 0L).compareTo(other.timeSeconds ?: 0L)
            else -> this.title.compareTo(other.title)
        }
    }

    // copy() is shallow, so the contacts list is rebuilt to keep the copy from sharing and
    // mutating this event's list. The id is either replaced by eventId or kept.
    fun copyThis(eventId: String? = null): Event {
        val event = copy()
        event.id = eventId ?: id
        event.contacts = contacts?.toMutableList()
        return event
    }

    // A coordinate is stored only when both lng and lat are non-null. GeoPoint takes latitude
    // first, which is why the arguments appear swapped. A null name or place id becomes an empty
    // string.
    fun setLocation(name: String?, placeId: String?, lng: Double?, lat: Double?) {
        this.placeName = name ?: EMPTY_STRING
        this.placeCoordinate = if (lng != null && lat != null) GeoPoint(lat, lng) else null
        this.placeId = placeId ?: EMPTY_STRING
    }

    // Produces "latitude,longitude", for example "52.5,13.4", or null when no coordinate is set.
    fun getTextCoordinates(): String? {
        return placeCoordinate?.let {
            "${it.latitude},${it.longitude}"
        }
    }

    companion object {
        const val ONCE_TYPE = "once"
        const val ANNUAL_TYPE = "annual"
        const val MONTH_TYPE = "month"
        const val NOTHING_TYPE = "nothing"
        const val NOTIFICATION_DEFAULT = "no"
        const val NOTIFICATION_NO = "no"
        const val NOTIFICATION_3_DAYS = "3_days"
        const val NOTIFICATION_1_WEEK = "week"
        const val NOTIFICATION_DAY = "day"
        const val DEFAULT_TYPE = ONCE_TYPE

        const val TITLE = "title"
        const val DESCRIPTION = "description"
        const val YEAR = "year"
        const val MONTH = "month"
        const val DAY = "day"
        const val TYPE = "type"
        const val TIME_SECONDS = "time_in_day"
        const val DAY_ID = "day_id"
        const val OWNER_ID = "owner_id"
        const val PLACE_ID = "place_id"
        const val PLACE_NAME = "place_name"
        const val PLACE_COORDINATE = "place_coordinate"
        const val CONTACTS = "participants"
        const val BEFOREHAND_NOTIFICATION = "beforehand_notification"
        const val TEMPLATE_TEXT = "template_text"
    }
}

/**
 * Returns null when year, month or day holds Int.MIN_VALUE. The hour, minute and
 * second keep the current time of day, because only the date fields are set.
 */
fun Event.getDateCalendar(): Calendar? {
    if (year == Int.MIN_VALUE || month == Int.MIN_VALUE || day == Int.MIN_VALUE) return null
    val cal = Calendar.getInstance()
    // Calendar months count from 0, so a stored month of 3 is set as 2, which is March.
    cal.set(year, month - 1, day)
    return cal
}

fun Event.getDateTimeCalendar(): Calendar? {
    val cal = getDateCalendar() ?: return null
    // A missing time becomes midnight. For 52200 seconds the hour is 14, and the minute line takes
    // 870 total minutes modulo 60 to get 30. Seconds and milliseconds keep the current clock
    // values.
    cal.set(Calendar.HOUR_OF_DAY, TimeUnit.SECONDS.toHours(this.timeSeconds ?: 0).toInt())
    cal.set(Calendar.MINUTE, TimeUnit.SECONDS.toMinutes(this.timeSeconds ?: 0).toInt() % 60)
    return cal
}

/**
 * Returns null when no time is set; otherwise it returns a zero-padded HH:mm, so 3900 seconds give
 * "01:05". String.format uses the default locale.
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

/**
 * Compares only the stored date parts; time and recurrence type are not considered.
 */
fun Event.anotherDay(event: Event): Boolean =
    this.year != event.year || this.month != event.month || this.day != event.day

/**
 * The list is created on the first add. Duplicates are not checked, so the same uid can be added
 * twice.
 */
fun Event.addParticipants(uid: String) {
    if (this.contacts == null) {
        this.contacts = mutableListOf(uid)
    } else {
        this.contacts?.add(uid)
    }
}

/**
 * List.remove drops only the first matching entry. An emptied list is set back to null, the same
 * state addParticipants starts from.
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
 * Maps the stored key of each differing field to this event's value, so an empty map means nothing
 * differs. The keys are literals that must stay equal to the companion constants. The participants
 * comparison is order-sensitive list equality.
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

/**
 * Returns the first event with a matching id, or null if there is none.
 */
fun List<Event>.getById(eventId: String): Event? = firstOrNull { it.id == eventId }

/**
 * Events of type "once" match on day, month and year, "month" events on day alone, and "annual"
 * events on day and month. Any other type never matches.
 */
fun List<Event>.filterByDate(day: Int, month: Int, year: Int): List<Event> {
    val filteredList = mutableListOf<Event>()
    forEach {
        // The type strings repeat ONCE_TYPE, MONTH_TYPE and ANNUAL_TYPE. For example, for 15, 3,
        // 2024 this matches a month event on day 15 of any month and an annual event on 15 March
        // of any year. Input order is preserved.
        if ((it.type == "once" && it.day == day && it.month == month && it.year == year)
            || (it.type == "month" && it.day == day)
            || (it.type == "annual" && it.day == day && it.month == month)
        ) filteredList.add(it)
    }
    return filteredList
}

/**
 * Property form of getDateCalendar.
 */
val Event.dateCalendar: Calendar?
    @JvmName("dateCalendarOf") get() = getDateCalendar()

/**
 * Property form of getTime.
 */
val Event.time: String?
    @JvmName("timeOf") get() = getTime()
