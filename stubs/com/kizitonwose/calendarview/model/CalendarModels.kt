// Stand-in for kizitonwose CalendarView's model classes (threetenbp flavour): CalendarDay,
// CalendarMonth and DayOwner.
package com.kizitonwose.calendarview.model

import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth

enum class DayOwner { PREVIOUS_MONTH, THIS_MONTH, NEXT_MONTH }

data class CalendarDay(val date: LocalDate, val owner: DayOwner)

/**
 * One month as rows of seven cells; a null cell stays empty (a date style of "none").
 */
class CalendarMonth internal constructor(
    val yearMonth: YearMonth,
    val weekDays: List<List<CalendarDay?>>
) {
    val year: Int
        get() = yearMonth.year

    val month: Int
        get() = yearMonth.monthValue
}
