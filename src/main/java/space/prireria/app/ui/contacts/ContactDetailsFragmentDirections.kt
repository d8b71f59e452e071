/*
 * Builds the navigation requests that leave the contact details screen. Each companion factory
 * wraps its arguments in a private NavDirections data class, and the navigation component later
 * reads the action id and the argument Bundle from it. Bundle keys are the constructor parameter
 * names, so the receiving screen must read the same strings. An event object is stored as
 * Parcelable or Serializable, chosen at run time by which interface EventListItem implements.
 */
package space.prireria.app.ui.contacts

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import space.prireria.app.NavGraphDirections
import space.prireria.app.R
import space.prireria.data.models.EventListItem

class ContactDetailsFragmentDirections private constructor() {
  companion object {
    /**
     * Because of the defaults, a call with only a contact id sends a null shortEvent and
     * isToContactChooser set to false.
     */
    fun actionContactDetailsFragmentToEventEditFragment(
      contactId: String,
      shortEvent: EventListItem? = null,
      isToContactChooser: Boolean = false
    ): NavDirections = ActionContactDetailsFragmentToEventEditFragment(contactId, shortEvent,
        isToContactChooser)

    fun actionContactDetailsFragmentToEventChooserFragment(contactId: String): NavDirections =
        ActionContactDetailsFragmentToEventChooserFragment(contactId)

    fun actionContactDetailsFragmentToEventDetailsFragment(eveniShortItem: EventListItem):
        NavDirections = ActionContactDetailsFragmentToEventDetailsFragment(eveniShortItem)

    fun actionGlobalSubscriptionFragment(): NavDirections =
        NavGraphDirections.actionGlobalSubscriptionFragment()
  }

  private data class ActionContactDetailsFragmentToEventEditFragment(
    val contactId: String,
    val shortEvent: EventListItem? = null,
    val isToContactChooser: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_contactDetailsFragment_to_eventEditFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("contactId", this.contactId)
      // The check looks at the class, not the value, so a null shortEvent is still stored as a
      // null Parcelable. If EventListItem implements neither interface, the key is left out of the
      // bundle.
      if (Parcelable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putParcelable("shortEvent", this.shortEvent as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putSerializable("shortEvent", this.shortEvent as Serializable?)
      }
      result.putBoolean("isToContactChooser", this.isToContactChooser)
      return result
    }
  }

  private data class ActionContactDetailsFragmentToEventChooserFragment(
    val contactId: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_contactDetailsFragment_to_eventChooserFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("contactId", this.contactId)
      return result
    }
  }

  private data class ActionContactDetailsFragmentToEventDetailsFragment(
    val eveniShortItem: EventListItem
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_contactDetailsFragment_to_eventDetailsFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // Unlike the edit action, this argument is required, so an EventListItem that is neither
      // Parcelable nor Serializable makes getArguments throw instead of skipping the key.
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
}
