/*
 * Holds a single time picker interval whose Int value is 15.
 */
package space.prireria.data.models

enum class TimePickerIntervals(val value: Int) {
    TIME_PICKER_INTERVAL_15(15)
}
