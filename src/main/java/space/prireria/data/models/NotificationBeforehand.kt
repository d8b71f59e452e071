/*
 * Lists four reminder lead times. The leading underscores let the names begin with digits.
 */
package space.prireria.data.models

enum class NotificationBeforehand {
    _15_MINUTES,
    _30_MINUTES,
    _1_HOUR,
    _ONCE_IN_DAY
}
