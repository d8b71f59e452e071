/*
 * Extension helpers turning events into list items, then comparing and dating those items.
 */
package space.prireria.data.extentions

import java.util.Calendar

import space.prireria.data.models.Event
import space.prireria.data.models.EventListItem
import space.prireria.data.models.EventListItemHolder

fun Event.toListItem(): EventListItem = EventListItemHolder(id, title, description, placeName, type, year, month, day)
fun List<Event>.toListItems(): List<EventListItem> = map { it.toListItem() }

fun EventListItem.anotherDay(event: EventListItem): Boolean {
    // True when year, month or day differ between the two items.
    return year != event.year || month != event.month || day != event.day
}

fun EventListItem.getDateCalendar(): Calendar {
    val calendar = Calendar.getInstance()
    // Calendar months are 0-based, so stored month 3 becomes 2; the current time of day is kept.
    calendar.set(year, month - 1, day)
    return calendar
}

fun EventListItem.isOwnEvent(): Boolean {
    return type == "annual" || type == "month" || type == "once"
}
