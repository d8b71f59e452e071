/*
 * Pairs three notification categories with short lowercase strings held in title.
 */
package space.prireria.data.models

enum class NotificationsType(val title: String) {
    BIRTHDAYS("birth"),
    NATIONAL_HOLIDAYS("national"),
    MY_EVENTS("my_events")
}
