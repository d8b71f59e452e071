/*
 * Builds the NavDirections used to navigate from the calendar screen. One local action carries a
 * day, month and year as Bundle arguments under its own action id. Every other factory passes its
 * arguments unchanged to MainScreensDirections.
 */
package space.prireria.app.ui.main

import android.os.Bundle
import androidx.navigation.NavDirections

import space.prireria.app.MainScreensDirections
import space.prireria.app.R
import space.prireria.data.models.EventListItem

/**
 * The private constructor makes the companion object the only way to use this class.
 */
class CalendarFragmentDirections private constructor() {
  /**
   * As a data class, two actions with the same three values are equal.
   */
  private data class ActionCalendarFragmentToEventsListFragment(
    val day: Int,
    val month: Int,
    val year: Int
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_calendarFragment_to_eventsListFragment

    /**
     * A new Bundle is built on each call, and the ints are stored as given, so day 31 with month 2
     * is not rejected here.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putInt("day", this.day)
      result.putInt("month", this.month)
      result.putInt("year", this.year)
      return result
    }
  }

  companion object {
    fun actionCalendarFragmentToEventsListFragment(
        day: Int,
        month: Int,
        year: Int
    ): NavDirections = ActionCalendarFragmentToEventsListFragment(day, month, year)

    fun actionGlobalEventEditFragment(shortEvent: EventListItem? = null, isToContactChooser:
        Boolean = false): NavDirections =
            MainScreensDirections.actionGlobalEventEditFragment(shortEvent, isToContactChooser)

    fun actionGlobalContactDetailsFragment(contactId: String): NavDirections =
        MainScreensDirections.actionGlobalContactDetailsFragment(contactId)

    fun actionGlobalEventDetailsFragment(eveniShortItem: EventListItem): NavDirections =
        MainScreensDirections.actionGlobalEventDetailsFragment(eveniShortItem)

    fun actionGlobalSplashFragment(): NavDirections =
        MainScreensDirections.actionGlobalSplashFragment()

    /**
     * CalendarFragment.chooseDay uses this global action, passing the date's day of month, its
     * month value from 1 to 12, and its year.
     */
    fun actionGlobalEventsListFragment(
        day: Int,
        month: Int,
        year: Int
    ): NavDirections = MainScreensDirections.actionGlobalEventsListFragment(day, month, year)

    fun actionGlobalAboutSettingsFragment(isOnboarding: Boolean = false): NavDirections =
        MainScreensDirections.actionGlobalAboutSettingsFragment(isOnboarding)

    fun actionGlobalSubscriptionFragment(): NavDirections =
        MainScreensDirections.actionGlobalSubscriptionFragment()
  }
}
