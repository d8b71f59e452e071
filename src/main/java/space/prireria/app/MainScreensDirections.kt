/*
 * Builds NavDirections objects that pair a global navigation action id with the argument Bundle
 * its destination reads. The outer class has a private constructor, so the companion factory
 * functions are the only entry points. Each factory returns either an ActionOnlyNavDirections,
 * which carries no arguments, or a private data class whose getArguments builds a fresh Bundle on
 * every call. Bundle keys are string literals that must match the keys the destinations read. The
 * subscription action is forwarded to NavGraphDirections rather than built here.
 */
package space.prireria.app

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import java.io.Serializable
import space.prireria.data.models.EventListItem

class MainScreensDirections private constructor() {
    companion object {
        fun actionGlobalSplashFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_global_splashFragment)

        fun actionGlobalContactDetailsFragment(contactId: String): NavDirections = ActionGlobalContactDetailsFragment(contactId)

        fun actionGlobalEventDetailsFragment(eveniShortItem: EventListItem): NavDirections = ActionGlobalEventDetailsFragment(eveniShortItem)

        fun actionGlobalEventsListFragment(
            day: Int,
            month: Int,
            year: Int
        ): NavDirections = ActionGlobalEventsListFragment(day, month, year)

        /**
         * Defaulting to false lets callers outside onboarding omit the flag.
         */
        fun actionGlobalAboutSettingsFragment(isOnboarding: Boolean = false): NavDirections = ActionGlobalAboutSettingsFragment(isOnboarding)

        /**
         * With both defaults, actionGlobalEventEditFragment() yields a null shortEvent and a false
         * isToContactChooser.
         */
        fun actionGlobalEventEditFragment(
            shortEvent: EventListItem? = null,
            isToContactChooser: Boolean = false
        ): NavDirections = ActionGlobalEventEditFragment(shortEvent, isToContactChooser)

        fun actionGlobalSubscriptionFragment(): NavDirections = NavGraphDirections.actionGlobalSubscriptionFragment()
    }

    /**
     * As a data class, two directions built with the same contactId compare equal.
     */
    private data class ActionGlobalContactDetailsFragment(val contactId: String) : NavDirections {
        override fun getArguments(): Bundle {
            val __outBundle = Bundle()
            __outBundle.putString("contactId", this.contactId)
            return __outBundle
        }
        override fun getActionId(): Int = R.id.action_global_contactDetailsFragment
    }

    private data class ActionGlobalEventDetailsFragment(val eveniShortItem: EventListItem) : NavDirections {
        override fun getArguments(): Bundle {
            val __outBundle = Bundle()
            // The check runs on EventListItem's runtime class each time arguments are built, and
            // Parcelable wins if the type implements both interfaces.
            if (Parcelable::class.java.isAssignableFrom(EventListItem::class.java)) {
                __outBundle.putParcelable("eveniShortItem", eveniShortItem as Parcelable)
            } else if (Serializable::class.java.isAssignableFrom(EventListItem::class.java)) {
                __outBundle.putSerializable("eveniShortItem", eveniShortItem as Serializable)
            } else {
                // This is thrown only when getArguments is called, not when the directions object
                // is created.
                throw UnsupportedOperationException(EventListItem::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
            }
            return __outBundle
        }
        override fun getActionId(): Int = R.id.action_global_eventDetailsFragment
    }

    private data class ActionGlobalEventsListFragment(
        val day: Int,
        val month: Int,
        val year: Int
    ) : NavDirections {
        override fun getArguments(): Bundle {
            val __outBundle = Bundle()
            // Values are stored unvalidated, so zero or negative numbers reach the destination
            // unchanged.
            __outBundle.putInt("day", this.day)
            __outBundle.putInt("month", this.month)
            __outBundle.putInt("year", this.year)
            return __outBundle
        }
        override fun getActionId(): Int = R.id.action_global_eventsListFragment
    }

    private data class ActionGlobalAboutSettingsFragment(val isOnboarding: Boolean = false) : NavDirections {
        override fun getArguments(): Bundle {
            val __outBundle = Bundle()
            // The key uses an underscore and differs from the property name, so the destination
            // must read "is_onboarding".
            __outBundle.putBoolean("is_onboarding", this.isOnboarding)
            return __outBundle
        }
        override fun getActionId(): Int = R.id.action_global_aboutSettingsFragment
    }

    private data class ActionGlobalEventEditFragment(
        val shortEvent: EventListItem? = null,
        val isToContactChooser: Boolean = false
    ) : NavDirections {
        override fun getArguments(): Bundle {
            val __outBundle = Bundle()
            // Unlike the event details action, there is no else branch: if EventListItem is
            // neither type, the shortEvent key is left out and only the flag is written.
            if (Parcelable::class.java.isAssignableFrom(EventListItem::class.java)) {
                // Casting null to Parcelable? succeeds, so a missing event is stored as an
                // explicit null under the key.
                __outBundle.putParcelable("shortEvent", shortEvent as Parcelable?)
            } else if (Serializable::class.java.isAssignableFrom(EventListItem::class.java)) {
                __outBundle.putSerializable("shortEvent", shortEvent as Serializable?)
            }
            __outBundle.putBoolean("isToContactChooser", this.isToContactChooser)
            return __outBundle
        }
        override fun getActionId(): Int = R.id.action_global_eventEditFragment
    }
}
