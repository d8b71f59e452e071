/*
 * Builds the NavDirections for each action leaving the splash screen, pairing an action id with
 * the argument Bundle the destination reads. Argument-free actions use ActionOnlyNavDirections,
 * while the events-list and event-details actions use private data classes that write their fields
 * into a fresh Bundle on each getArguments call; the global subscription action is handed to
 * NavGraphDirections.
 */
package space.prireria.app.ui.splash

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import java.io.Serializable
import space.prireria.app.NavGraphDirections
import space.prireria.app.R
import space.prireria.data.models.EventListItem

/**
 * The private constructor leaves the companion factories as the only entry points.
 */
class SplashFragmentDirections private constructor() {
  private data class ActionSplashFragmentToEventsListFragment(
    val day: Int,
    val month: Int,
    val year: Int
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_splashFragment_to_eventsListFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // Keys must match the destination's argument names; month is stored as given, 1–12 when
      // SplashFragment builds it.
      result.putInt("day", this.day)
      result.putInt("month", this.month)
      result.putInt("year", this.year)
      return result
    }
  }

  private data class ActionSplashFragmentToEventDetailsFragment(
    val eveniShortItem: EventListItem
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_splashFragment_to_eventDetailsFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The argument's type is checked at run time: Parcelable is tried first, then Serializable,
      // and any other type throws only when the arguments are requested.
      if (Parcelable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putParcelable("eveniShortItem", this.eveniShortItem as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putSerializable("eveniShortItem", this.eveniShortItem as Serializable)
      } else {
        throw UnsupportedOperationException("${EventListItem::class.java.name} must implement " +
            "Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    fun actionSplashFragmentToMainFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_splashFragment_to_mainFragment)

    fun actionSplashFragmentToOnBoardingFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_splashFragment_to_onBoardingFragment)

    fun actionSplashFragmentToEventsListFragment(
      day: Int,
      month: Int,
      year: Int
    ): NavDirections = ActionSplashFragmentToEventsListFragment(day, month, year)

    fun actionSplashFragmentToEventDetailsFragment(eveniShortItem: EventListItem): NavDirections =
        ActionSplashFragmentToEventDetailsFragment(eveniShortItem)

    fun actionGlobalSubscriptionFragment(): NavDirections =
        NavGraphDirections.actionGlobalSubscriptionFragment()
  }
}
