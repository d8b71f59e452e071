/*
 * Builds the NavDirections used to leave the event details screen. Each companion factory returns
 * one of three things: a plain action with no arguments, the shared global subscription direction,
 * or a private data class that writes its arguments into a Bundle under fixed string keys. Those
 * keys must match what the destination reads; EventEditFragmentArgs.fromBundle reads "shortEvent"
 * and "isToContactChooser". The private constructor means only the companion functions are used.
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

class EventDetailsFragmentDirections private constructor() {
  private data class ActionEventDetailsFragmentToEventEditFragment(
    val shortEvent: EventListItem? = null,
    val isToContactChooser: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_eventDetailsFragment_to_eventEditFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // Parcelable is checked before Serializable. If EventListItem is neither, "shortEvent" is
      // left out while the boolean is still written, and the edit screen's reader then falls back
      // to null.
      if (Parcelable::class.java.isAssignableFrom(EventListItem::class.java)) {
        // A null shortEvent is still stored under its key, so the reader finds the key and gets
        // null back.
        result.putParcelable("shortEvent", this.shortEvent as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putSerializable("shortEvent", this.shortEvent as Serializable?)
      }
      result.putBoolean("isToContactChooser", this.isToContactChooser)
      return result
    }
  }

  private data class ActionEventDetailsFragmentToContactDetailsFragment(
    val contactId: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_eventDetailsFragment_to_contactDetailsFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The contactId is non-null here and is passed to the contact details screen under the
      // "contactId" key.
      result.putString("contactId", this.contactId)
      return result
    }
  }

  companion object {
    fun actionGlobalSubscriptionFragment(): NavDirections =
        NavGraphDirections.actionGlobalSubscriptionFragment()

    fun actionEventDetailsFragmentToContactChooserFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_eventDetailsFragment_to_contactChooserFragment)

    /**
     * Calling this with no arguments gives a null shortEvent and false, the same defaults
     * EventEditFragmentArgs uses when keys are missing.
     */
    fun actionEventDetailsFragmentToEventEditFragment(shortEvent: EventListItem? = null,
        isToContactChooser: Boolean = false): NavDirections =
        ActionEventDetailsFragmentToEventEditFragment(shortEvent, isToContactChooser)

    fun actionEventDetailsFragmentToContactDetailsFragment(contactId: String):
        NavDirections = ActionEventDetailsFragmentToContactDetailsFragment(contactId)
  }
}
