/*
 * Builds the NavDirections used to leave the edit screen: to the contact chooser with no
 * arguments, to the global subscription screen, or back to event details with a required
 * EventListItem under the "eveniShortItem" key. Unlike the details-to-edit direction, this
 * argument cannot be null. When EventListItem is neither Parcelable nor Serializable, building the
 * Bundle throws instead of leaving the argument out.
 */
package space.prireria.app.ui.event

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import java.io.Serializable
import space.prireria.app.NavGraphDirections
import space.prireria.app.R
import space.prireria.data.models.EventListItem

class EventEditFragmentDirections private constructor() {
  private data class ActionEventEditFragmentToEventDetailsFragment(
    val eveniShortItem: EventListItem
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_eventEditFragment_to_eventDetailsFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      if (Parcelable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putParcelable("eveniShortItem", this.eveniShortItem as Parcelable)
      } else if (Serializable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putSerializable("eveniShortItem", this.eveniShortItem as Serializable)
      } else {
        throw UnsupportedOperationException(EventListItem::class.java.name +
            " must implement Parcelable or Serializable or must be an Enum.")
      }
      return result
    }
  }

  companion object {
    fun actionGlobalSubscriptionFragment(): NavDirections =
        NavGraphDirections.actionGlobalSubscriptionFragment()

    fun actionEventEditFragmentToContactChooserFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_eventEditFragment_to_contactChooserFragment)

    fun actionEventEditFragmentToEventDetailsFragment(eveniShortItem: EventListItem):
        NavDirections = ActionEventEditFragmentToEventDetailsFragment(eveniShortItem)
  }
}
