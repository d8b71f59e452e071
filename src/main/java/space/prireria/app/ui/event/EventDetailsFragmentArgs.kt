/*
 * Holds the EventListItem for the details screen and moves it to and from a Bundle under the
 * "eveniShortItem" key. Both directions check at runtime whether EventListItem implements
 * Parcelable or Serializable and pick the matching Bundle call. If it implements neither, they
 * throw UnsupportedOperationException.
 */
package space.prireria.app.ui.event

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import java.io.Serializable

import space.prireria.data.models.EventListItem

data class EventDetailsFragmentArgs(
    val eveniShortItem: EventListItem
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a type that implements both is stored as Parcelable.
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

    companion object {
        @JvmStatic
        @Suppress("unused")
        fun fromBundle(bundle: Bundle): EventDetailsFragmentArgs {
            // Sets the bundle's class loader to this class's loader before the stored object is
            // read.
            bundle.classLoader = EventDetailsFragmentArgs::class.java.classLoader
            val __eveniShortItem : EventListItem?
            if (bundle.containsKey("eveniShortItem")) {
                // Reading uses the untyped get plus a cast, which covers either form that toBundle
                // writes.
                if (Parcelable::class.java.isAssignableFrom(EventListItem::class.java) ||
                        Serializable::class.java.isAssignableFrom(EventListItem::class.java)) {
                    __eveniShortItem = bundle.get("eveniShortItem") as EventListItem?
                } else {
                    throw UnsupportedOperationException(EventListItem::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is rejected like an absent key, so the
                // returned args always contain a non-null item.
                if (__eveniShortItem == null) {
                    throw IllegalArgumentException("Argument \"eveniShortItem\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"eveniShortItem\" is missing and does not have an android:defaultValue")
            }
            return EventDetailsFragmentArgs(__eveniShortItem)
        }
    }
}
