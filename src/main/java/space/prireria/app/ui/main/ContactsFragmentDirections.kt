/*
 * Builds the navigation actions that leave the contacts screen. Two private NavDirections data
 * classes each pair an action id with a Bundle of arguments. The outer constructor is private, so
 * the companion object is the only way to get them. The remaining companion functions forward
 * unchanged to MainScreensDirections, so callers can reach the app-wide global actions through
 * this class as well.
 */
package space.prireria.app.ui.main

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable
import space.prireria.app.MainScreensDirections
import space.prireria.app.R
import space.prireria.data.models.EventListItem

class ContactsFragmentDirections private constructor() {
  /**
   * contactId is always written to the Bundle, while shortEvent and isToContactChooser fall back
   * to null and false when the caller leaves them out.
   */
  private data class ActionContactsFragmentToEventEditFragment(
    val contactId: String,
    val shortEvent: EventListItem? = null,
    val isToContactChooser: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_contactsFragment_to_eventEditFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("contactId", this.contactId)
      // The type check runs through reflection each time arguments are built. A Parcelable
      // EventListItem is stored as a parcelable, otherwise a Serializable one as a serializable,
      // and if it is neither, the shortEvent key is left out of the Bundle entirely. In the first
      // two branches a null shortEvent is still written under its key.
      if (Parcelable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putParcelable("shortEvent", this.shortEvent as Parcelable?)
      } else if (Serializable::class.java.isAssignableFrom(EventListItem::class.java)) {
        result.putSerializable("shortEvent", this.shortEvent as Serializable?)
      }
      result.putBoolean("isToContactChooser", this.isToContactChooser)
      return result
    }
  }

  /**
   * Only the contact id travels to the chooser, and as a data class two instances with the same id
   * compare equal.
   */
  private data class ActionContactsFragmentToEventChooserFragment(
    val contactId: String
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_contactsFragment_to_eventChooserFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("contactId", this.contactId)
      return result
    }
  }

  companion object {
    /**
     * Each factory returns the NavDirections interface, which keeps the private classes hidden
     * from callers.
     */
    fun actionContactsFragmentToEventEditFragment(
      contactId: String,
      shortEvent: EventListItem? = null,
      isToContactChooser: Boolean = false
    ): NavDirections =
        ActionContactsFragmentToEventEditFragment(contactId, shortEvent, isToContactChooser)

    fun actionContactsFragmentToEventChooserFragment(contactId: String): NavDirections =
        ActionContactsFragmentToEventChooserFragment(contactId)

    /**
     * The global actions below add no logic of their own and hand their arguments straight to
     * MainScreensDirections.
     */
    fun actionGlobalEventEditFragment(shortEvent: EventListItem? = null,
        isToContactChooser: Boolean = false): NavDirections =
        MainScreensDirections.actionGlobalEventEditFragment(shortEvent, isToContactChooser)

    fun actionGlobalContactDetailsFragment(contactId: String): NavDirections =
        MainScreensDirections.actionGlobalContactDetailsFragment(contactId)

    fun actionGlobalEventDetailsFragment(eveniShortItem: EventListItem): NavDirections =
        MainScreensDirections.actionGlobalEventDetailsFragment(eveniShortItem)

    fun actionGlobalSplashFragment(): NavDirections =
        MainScreensDirections.actionGlobalSplashFragment()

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
