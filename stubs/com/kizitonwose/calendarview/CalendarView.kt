// Stand-in for kizitonwose CalendarView (threetenbp flavour): a RecyclerView listing the months
// from setup(start, end, firstDayOfWeek), each a header, rows of seven day cells and a footer,
// inflated from the layouts the XML attributes name (styleable CalendarView in res/values/attrs.xml:
// cv_dayViewResource, cv_monthHeaderResource, cv_monthFooterResource, cv_monthViewClass,
// cv_orientation, cv_scrollMode, cv_inDateStyle, cv_outDateStyle, cv_maxRowCount) and bound
// through dayBinder / monthHeaderBinder / monthFooterBinder.
package com.kizitonwose.calendarview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.MonthHeaderFooterBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import org.threeten.bp.DayOfWeek
import org.threeten.bp.YearMonth
import org.threeten.bp.temporal.ChronoUnit
import space.prireria.app.R

class CalendarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    var dayBinder: DayBinder<*>? = null
        set(value) {
            field = value
            refresh()
        }

    var monthHeaderBinder: MonthHeaderFooterBinder<*>? = null
        set(value) {
            field = value
            refresh()
        }

    var monthFooterBinder: MonthHeaderFooterBinder<*>? = null
        set(value) {
            field = value
            refresh()
        }

    var monthMarginStart = 0
        set(value) {
            field = value
            refresh()
        }

    var monthMarginEnd = 0
        set(value) {
            field = value
            refresh()
        }

    var monthMarginTop = 0
        set(value) {
            field = value
            refresh()
        }

    var monthMarginBottom = 0
        set(value) {
            field = value
            refresh()
        }

    private var dayViewResource = 0
    private var monthHeaderResource = 0
    private var monthFooterResource = 0
    private var monthViewClass: String? = null
    private var vertical = true
    private var paged = false
    private var inDateStyle = IN_DATES_ALL_MONTHS
    private var outDateStyle = OUT_DATES_END_OF_ROW
    private var maxRowCount = MAX_ROWS

    private var months: List<CalendarMonth> = emptyList()
    private val monthAdapter = MonthAdapter()

    init {
        context.obtainStyledAttributes(attrs, R.styleable.CalendarView, defStyleAttr, 0).apply {
            dayViewResource = getResourceId(R.styleable.CalendarView_cv_dayViewResource, 0)
            monthHeaderResource = getResourceId(R.styleable.CalendarView_cv_monthHeaderResource, 0)
            monthFooterResource = getResourceId(R.styleable.CalendarView_cv_monthFooterResource, 0)
            monthViewClass = getString(R.styleable.CalendarView_cv_monthViewClass)
            vertical = getInt(R.styleable.CalendarView_cv_orientation, VERTICAL) == VERTICAL
            paged = getInt(R.styleable.CalendarView_cv_scrollMode, 0) == 1
            inDateStyle = getInt(R.styleable.CalendarView_cv_inDateStyle, IN_DATES_ALL_MONTHS)
            outDateStyle = getInt(R.styleable.CalendarView_cv_outDateStyle, OUT_DATES_END_OF_ROW)
            maxRowCount = getInt(R.styleable.CalendarView_cv_maxRowCount, MAX_ROWS).coerceIn(1, MAX_ROWS)
            recycle()
        }
        check(dayViewResource != 0) { "No value set for `cv_dayViewResource` attribute." }
        layoutManager = LinearLayoutManager(context, if (vertical) VERTICAL else HORIZONTAL, false)
        if (paged) PagerSnapHelper().attachToRecyclerView(this)
        adapter = monthAdapter
    }

    /**
     * Shows the months from [startMonth] to [endMonth], weeks starting on [firstDayOfWeek].
     */
    fun setup(startMonth: YearMonth, endMonth: YearMonth, firstDayOfWeek: DayOfWeek) {
        require(!endMonth.isBefore(startMonth)) { "endMonth must be on or after startMonth" }
        val count = ChronoUnit.MONTHS.between(startMonth, endMonth).toInt() + 1
        months = (0 until count).map { buildMonth(startMonth.plusMonths(it.toLong()), firstDayOfWeek, it == 0) }
        monthAdapter.notifyDataSetChanged()
    }

    /**
     * Binds every month and day again.
     */
    fun notifyCalendarChanged() {
        monthAdapter.notifyDataSetChanged()
    }

    private fun refresh() {
        // Views already made keep the old binders and margins, so all of them are made anew.
        adapter = null
        recycledViewPool.clear()
        adapter = monthAdapter
    }

    private fun buildMonth(yearMonth: YearMonth, firstDayOfWeek: DayOfWeek, isFirst: Boolean): CalendarMonth {
        val first = yearMonth.atDay(1)
        val leading = (first.dayOfWeek.value - firstDayOfWeek.value + 7) % 7
        val showInDates = inDateStyle == IN_DATES_ALL_MONTHS || (inDateStyle == IN_DATES_FIRST_MONTH && isFirst)
        val cells = mutableListOf<CalendarDay?>()
        for (i in leading downTo 1) {
            cells.add(if (showInDates) CalendarDay(first.minusDays(i.toLong()), DayOwner.PREVIOUS_MONTH) else null)
        }
        for (day in 1..yearMonth.lengthOfMonth()) {
            cells.add(CalendarDay(yearMonth.atDay(day), DayOwner.THIS_MONTH))
        }
        val cellCount = when (outDateStyle) {
            // Each month always gives one item here, and maxRowCount only sets how far END_OF_GRID
            // pads the grid. A month with more rows than maxRowCount still shows all of them in
            // one item. The library instead shows the rows past maxRowCount as a second appearance
            // of that month.
            OUT_DATES_END_OF_GRID -> maxOf(maxRowCount * 7, (cells.size + 6) / 7 * 7)
            else -> (cells.size + 6) / 7 * 7
        }
        val last = yearMonth.atEndOfMonth()
        var next = 1L
        while (cells.size < cellCount) {
            cells.add(if (outDateStyle == OUT_DATES_NONE) null else CalendarDay(last.plusDays(next++), DayOwner.NEXT_MONTH))
        }
        return CalendarMonth(yearMonth, cells.chunked(7))
    }

    private inner class MonthHolder(
        root: View,
        val header: ViewContainer?,
        val footer: ViewContainer?,
        val rows: List<View>,
        val days: List<List<Pair<View, ViewContainer?>>>
    ) : ViewHolder(root)

    private inner class MonthAdapter : Adapter<MonthHolder>() {

        override fun getItemCount(): Int = months.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthHolder {
            val inflater = LayoutInflater.from(parent.context)
            val content = LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL }
            val header = inflateHeaderFooter(inflater, content, monthHeaderResource, monthHeaderBinder)
            val rows = mutableListOf<View>()
            val days = (0 until MAX_ROWS).map {
                val row = LinearLayout(parent.context).apply { orientation = LinearLayout.HORIZONTAL }
                content.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                rows.add(row)
                (0 until 7).map {
                    val dayView = inflater.inflate(dayViewResource, row, false)
                    val height = dayView.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
                    // Each cell takes a seventh of the row's width and the height from its own
                    // layout. The library by default makes day cells square, with both sides set
                    // to a seventh of the calendar's width.
                    row.addView(dayView, LinearLayout.LayoutParams(0, height, 1f))
                    dayView to dayBinder?.create(dayView)
                }
            }
            val footer = inflateHeaderFooter(inflater, content, monthFooterResource, monthFooterBinder)
            val root: ViewGroup = monthViewClass?.let {
                (Class.forName(it).getConstructor(Context::class.java).newInstance(parent.context) as ViewGroup).apply {
                    addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }
            } ?: content
            root.layoutParams = LayoutParams(
                if (vertical) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = monthMarginStart
                marginEnd = monthMarginEnd
                topMargin = monthMarginTop
                bottomMargin = monthMarginBottom
            }
            return MonthHolder(root, header, footer, rows, days)
        }

        private fun inflateHeaderFooter(
            inflater: LayoutInflater,
            parent: LinearLayout,
            layout: Int,
            binder: MonthHeaderFooterBinder<*>?
        ): ViewContainer? {
            if (layout == 0) return null
            val view = inflater.inflate(layout, parent, false)
            parent.addView(view)
            return binder?.create(view)
        }

        @Suppress("UNCHECKED_CAST")
        override fun onBindViewHolder(holder: MonthHolder, position: Int) {
            val month = months[position]
            holder.header?.let { (monthHeaderBinder as? MonthHeaderFooterBinder<ViewContainer>)?.bind(it, month) }
            holder.footer?.let { (monthFooterBinder as? MonthHeaderFooterBinder<ViewContainer>)?.bind(it, month) }
            val binder = dayBinder as? DayBinder<ViewContainer>
            holder.days.forEachIndexed { rowIndex, row ->
                val week = month.weekDays.getOrNull(rowIndex)
                holder.rows[rowIndex].visibility = if (week == null) View.GONE else View.VISIBLE
                row.forEachIndexed { column, (view, container) ->
                    val day = week?.getOrNull(column)
                    view.visibility = if (day == null) View.INVISIBLE else View.VISIBLE
                    if (day != null && container != null) binder?.bind(container, day)
                }
            }
        }
    }

    private companion object {
        const val MAX_ROWS = 6
        const val IN_DATES_ALL_MONTHS = 0
        const val IN_DATES_FIRST_MONTH = 1
        const val OUT_DATES_END_OF_ROW = 0
        const val OUT_DATES_END_OF_GRID = 1
        const val OUT_DATES_NONE = 2
    }
}
