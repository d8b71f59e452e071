/*
 * Pairs two constants with string values: a numeric string and a key name.
 */
package space.prireria.data.models

enum class NotificationStats(val value: String) {
    NOTIFICATIONS_LIST("-1"),
    NOTIFICATIONS_TYPE("eventId")
}
