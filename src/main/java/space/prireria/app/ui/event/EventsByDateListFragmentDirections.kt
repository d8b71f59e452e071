/*
 * Builds the navigation actions that lead away from the events-by-date list: to event details, to
 * event editing, and a global subscription action delegated to NavGraphDirections. Callers can
 * reach them only through the companion factories, since the constructor and both action classes
 * are private. Each action pairs a fixed action id with a Bundle that the destination reads back
 * by key.
 */
package space.prireria.app.ui.event

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavDirections

import java.io.Serializable

import space.prireria.app.NavGraphDirections
import space.prireria.app.R
import space.prireria.data.models.EventListItem

class EventsByDateListFragmentDirections private constructor() {
  private data class ActionEventsListFragmentToEventDetailsFragment(
    val eveniShortItem: EventListItem
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_eventsListFragment_to_eventDetailsFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The storage form is chosen at runtime: EventListItem goes in as Parcelable if it
      // implements that, else as Serializable. If it is neither, building the arguments throws.
      if (Parcelable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putParcelable("eveniShortItem", this.eveniShortItem as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putSerializable("eveniShortItem", this.eveniShortItem as Serializable)
      } else {
        throw UnsupportedOperationException(EventListItem::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  private data class ActionEventsListFragmentToEventEditFragment(
    val shortEvent: EventListItem? = null,
	val isToContactChooser:Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_eventsListFragment_to_eventEditFragment

    /**
     * Unlike the details action, a type that is neither Parcelable nor Serializable leaves
     * "shortEvent" out without throwing. A null shortEvent is stored as a null value under its
     * key.
     */
    override fun getArguments(): Bundle {
      val result = Bundle()
      if (Parcelable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putParcelable("shortEvent", this.shortEvent as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putSerializable("shortEvent", this.shortEvent as Serializable?)
      }
      result.putBoolean("isToContactChooser", this.isToContactChooser)
      return result
    }
  }

  companion object {
    fun actionEventsListFragmentToEventDetailsFragment(eveniShortItem: EventListItem):
        NavDirections =
        ActionEventsListFragmentToEventDetailsFragment(eveniShortItem)

    /**
     * Both parameters have defaults, so a call with no arguments gives shortEvent null and
     * isToContactChooser false.
     */
    fun actionEventsListFragmentToEventEditFragment(shortEvent: EventListItem? = null,
      isToContactChooser: Boolean = false): NavDirections =
        ActionEventsListFragmentToEventEditFragment(shortEvent, isToContactChooser)

    fun actionGlobalSubscriptionFragment(): NavDirections =
        NavGraphDirections.actionGlobalSubscriptionFragment()
  }
}
