/*
 * Formats the calendar's time as a short, locale-style time string read in GMT instead of the
 * device's time zone.
 */
package space.prireria.app.extentions

import android.icu.text.DateFormat
import android.icu.text.SimpleDateFormat
import android.icu.util.Calendar
import android.icu.util.TimeZone

fun Calendar.toUtcDayTimeString(): String =
    SimpleDateFormat.getTimeInstance(DateFormat.SHORT).also {
        it.timeZone = TimeZone.GMT_ZONE
    }.format(this)
