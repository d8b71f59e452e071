/*
 * Pairs the date parts and an event id with the string names held in title.
 */
package space.prireria.data.models

enum class PutArguments(val title: String) {
    DAY("day"),
    MONTH("month"),
    YEAR("year"),
    EVENT_ID("eventId")
}
