package space.prireria.app.ui.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children
import androidx.lifecycle.Observer

import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.MonthHeaderFooterBinder
import com.kizitonwose.calendarview.ui.ViewContainer

import java.text.DateFormatSymbols
import java.util.Locale

import kotlinx.android.synthetic.main.calendar_fragment.*

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate
import org.threeten.bp.YearMonth
import org.threeten.bp.format.TextStyle
import org.threeten.bp.temporal.WeekFields

import space.prireria.app.R
import space.prireria.app.extentions.navigateToScreen
import space.prireria.app.extentions.setOnScrollChangeListener
import space.prireria.app.ui.BaseFragment
import space.prireria.data.models.EventListItem
import space.prireria.logger.Logger

class CalendarFragment : BaseFragment() {

    private val viewModel: CalendarViewModel by lazy { getViewModel<CalendarViewModel>() }
    /**
     * Captured once per fragment instance. The outline stays on this date until the fragment is
     * recreated, even if the app stays open past midnight.
     */
    private val today = LocalDate.now()
    /**
     * A fragment field that outlives its view, so it is cleared when observing starts again.
     * Each emission holds the whole list, so it replaces what the set held before.
     */
    private val events = LinkedHashSet<EventListItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.calendar_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeEvents()
        setupCalendar()
        setListeners()
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every visible day on return, so the outline and event markers match the current
        // set.
        cv_calendar.notifyCalendarChanged()
    }

    private fun setListeners() {
        fab_move_up.setOnClickListener {
            cv_calendar.smoothScrollToPosition(0)
        }
        cv_calendar.setOnScrollChangeListener(fab_move_up, 0)
    }

    private fun observeEvents() {
        events.clear()
        viewModel.getAllEvents().observe(viewLifecycleOwner, Observer { eventsList ->
            Logger.d("getAllEvents. events number is ${eventsList.size}")
            events.clear()
            events.addAll(eventsList)
            // Days are drawn only when bound, so new events appear only after this forces a
            // rebind.
            cv_calendar.notifyCalendarChanged()
        })
    }

    /**
     * Shows 24 months: the current month through 23 months later. Starting in March, the last
     * month is February two years on. Binders and margins are assigned before setup() so the first
     * layout already uses them.
     */
    private fun setupCalendar() {
        setCalendarView()

        setCalendarDay()

        // set calendar month details
        setCalendarMonth()

        // Set the calendar view
        cv_calendar.setup(
                YearMonth.now(),
                YearMonth.now().plusMonths(23),
                WeekFields.of(Locale.getDefault()).firstDayOfWeek
        )
    }

    @SuppressLint("SetTextI18n")
    private fun setCalendarDay() {
        class DayViewContainer(view: View) : ViewContainer(view) {
            lateinit var day: CalendarDay // Will be set when this container is bound.
            val textView = view.findViewById<TextView>(R.id.tv_calendar_day)
            val textOutline = view.findViewById<View>(R.id.v_text_outline)
            val textBackground = view.findViewById<View>(R.id.v_text_background)
            val textBackground1 = view.findViewById<View>(R.id.v_text_background1)
            val textBackground2 = view.findViewById<View>(R.id.v_text_background2)

            init {
                // Reads `day` at click time, so a reused container opens its most recently bound
                // date.
                view.setOnClickListener { chooseDay(day) }
            }
        }

        // Create a DayViewContainer (ViewContainer implementation) for each calendar day.
        // Here we get a reference to existing views as well as
        // initialise a ViewContainer instance like you would in an Adapter.
        cv_calendar.dayBinder = object : DayBinder<DayViewContainer> {

            override fun create(view: View) = DayViewContainer(view)

            // Called every time a container is bound to a day.
            override fun bind(container: DayViewContainer, day: CalendarDay) {
                // Store the bound day in the container so the click listener can use it.
                container.day = day
                val textView = container.textView
                val textBackground = container.textBackground
                val textBackground1 = container.textBackground1
                val textBackground2 = container.textBackground2
                val textOutline = container.textOutline

                // Containers are reused and the event step only sets backgrounds. Without this
                // reset, markers from a previously bound date would remain.
                textBackground.background = null
                textBackground1.background = null
                textBackground2.background = null
                textView.text = day.date.dayOfMonth.toString()

                // set current day appearance
                if (day.date == today && day.owner == DayOwner.THIS_MONTH) {
                    textOutline.setBackgroundResource(R.drawable.ic_calendar_current_day_outline)
                } else {
                    textOutline.background = null
                }

                setEventsOnCalendar(day, textBackground, textBackground1, textBackground2, textView)
            }
        }
    }

    private fun setCalendarMonth() {
        class MonthViewContainer(view: View) : ViewContainer(view) {
            val textView = view.findViewById<TextView>(R.id.tv_calendar_month_title)

            init {
                //set days of week names
                val daysOfWeek = daysOfWeekNamesFromLocale()
                // The index counts every child, so a non-TextView child still takes up a weekday
                // slot. The size guard stops the loop from indexing past seven names.
                view.findViewById<LinearLayout>(R.id.ll_calendar_legend).children.forEachIndexed { index, view ->
                    if (view is TextView && index < daysOfWeek.size) {
                        view.text = daysOfWeek[index]
                    }
                }
            }
        }

        cv_calendar.monthHeaderBinder = object : MonthHeaderFooterBinder<MonthViewContainer> {
            // Localised month names
            private val monthsNames = DateFormatSymbols().months

            override fun create(view: View) = MonthViewContainer(view)
            override fun bind(container: MonthViewContainer, month: CalendarMonth) {
                Logger.d("month.month = ${month.month},  month.year is ${month.year}")
                val textView = container.textView
                // `month.month` runs from 1 to 12, so month 3 reads index 2.
                textView.text = monthsNames[month.month - 1] + " ${month.year}"
            }
        }
    }

    private fun setCalendarView() {
        // getDimension returns pixels as a float. toInt truncates it, and the same value is also
        // used as the top margin.
        val horizontalMargin = resources.getDimension(R.dimen.margin_default_big).toInt()
        cv_calendar.monthMarginStart = horizontalMargin
        cv_calendar.monthMarginEnd = horizontalMargin
        cv_calendar.monthMarginTop = horizontalMargin
    }

    private fun chooseDay(day: CalendarDay) {
        navigateToScreen(
                CalendarFragmentDirections.actionGlobalEventsListFragment(
                        day.date.dayOfMonth,
                        day.date.monthValue,
                        day.date.year
                )
        )
    }

    private fun setEventsOnCalendar(day: CalendarDay, textBackground: View, textBackground1: View, textBackground2: View, textView: TextView) {
        // Days from neighbouring months are greyed out and never get event markers.
        if (day.owner != DayOwner.THIS_MONTH) {
            textView.setTextColor(resources.getColor(R.color.textColorHint))
            return
        } else {
            textView.setTextColor(resources.getColor(R.color.textColor))
        }

        val eventsOnCurrentDay = getEventsByDay(events, day)
        if (eventsOnCurrentDay.isNullOrEmpty()) return

        // get the types of events for current day and remove duplicate items
        val types = eventsOnCurrentDay.map { it.type }.toSet().toList()

        if (types.isNullOrEmpty()) return

        // set backgrounds for events to calendar day
        when (types.size) {
            1 -> {
                setEventBackground(textBackground, types[0])
            }
            2 -> {
                setEventBackground(textBackground, types[0])
                setEventBackground(textBackground1, types[1])
            }
            else -> {
                setEventBackground(textBackground, types[0])
                setEventBackground(textBackground1, types[1])
                setEventBackground(textBackground2, types[2])
            }
        }
    }

    /**
     * The day of month must always match. Beyond that, an event matches on the same month and
     * year. A "month" event matches in any month and year, and an "annual" event in the same month
     * of any year. A "month" event on day 31 shows only in 31-day months.
     */
    private fun getEventsByDay(eventsList: MutableSet<EventListItem>, currentDay: CalendarDay): MutableSet<EventListItem> {
        val eventsOnCurrentDay = mutableSetOf<EventListItem>()
        // get events by currentDay day and month and add events into list
        eventsList.forEach { eventItem ->
            if (eventItem.day == currentDay.date.dayOfMonth &&
                    (eventItem.month == currentDay.date.monthValue && eventItem.year == currentDay.date.year ||
                            // take monthly events all days
                            eventItem.type == "month" ||
                            // take annual events only by month
                            (eventItem.type == "annual" && eventItem.month == currentDay.date.monthValue))) {
                eventsOnCurrentDay.add(eventItem)
            }
        }
        return eventsOnCurrentDay
    }

    private fun setEventBackground(textBackground: View, eventType: String) {
        // Any type other than the three named ones uses the generic marker.
        when (eventType) {
            "once" -> textBackground.setBackgroundResource(R.drawable.ic_calendar_event_background)
            "month" -> textBackground.setBackgroundResource(R.drawable.ic_calendar_event_month_background)
            "annual" -> textBackground.setBackgroundResource(R.drawable.ic_calendar_event_year_background)
            // custom items
            else -> textBackground.setBackgroundResource(R.drawable.ic_calendar_event_other_background)
        }
    }

    /**
     * Make a few preparations to get the user-friendly list of week to set as days of week names for calendar.
     *
     * @return List of week days in user-friendly way. Example [M,T,W,T,F,S,S] or [S,M,T,W,T,F,S]
     */
    private fun daysOfWeekNamesFromLocale(): List<String> {
        // This must match the first day passed to setup(), or the legend letters fall under the
        // wrong columns.
        val firstDayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek
        var daysOfWeek = DayOfWeek.values()
        // Order `daysOfWeek` array so that firstDayOfWeek is at index 0.
        // Only necessary if firstDayOfWeek != DayOfWeek.MONDAY which has ordinal 0.
        if (firstDayOfWeek != DayOfWeek.MONDAY) {
            // With SUNDAY (ordinal 6), rhs is [SUNDAY] and lhs is [MONDAY..SATURDAY], giving
            // Sunday first.
            val rhs = daysOfWeek.sliceArray(firstDayOfWeek.ordinal..daysOfWeek.indices.last)
            val lhs = daysOfWeek.sliceArray(0 until firstDayOfWeek.ordinal)
            daysOfWeek = rhs + lhs
        }
        // return the user-friendly list of week
        return daysOfWeek.map { it.getDisplayName(TextStyle.NARROW, Locale.getDefault()) }
    }
}
