/*
 * Holds the edit screen's two arguments and turns them into and out of a Bundle. The keys
 * "shortEvent" and "isToContactChooser" are the same ones EventDetailsFragmentDirections writes,
 * so fromBundle reads what either side produces. If a key is absent, the value falls back to null
 * or false.
 */
package space.prireria.app.ui.event

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import kotlin.jvm.JvmStatic
import space.prireria.data.models.EventListItem

data class EventEditFragmentArgs(
  val shortEvent: EventListItem? = null,
  val isToContactChooser: Boolean = false
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    if (Parcelable::class.java.isAssignableFrom(EventListItem::class.java)) {
      result.putParcelable("shortEvent", this.shortEvent as Parcelable?)
    } else if (Serializable::class.java.isAssignableFrom(EventListItem::class.java)) {
      result.putSerializable("shortEvent", this.shortEvent as Serializable?)
    }
    result.putBoolean("isToContactChooser", this.isToContactChooser)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): EventEditFragmentArgs {
      // The class loader lets the Bundle unparcel EventListItem, which is an app class.
      bundle.setClassLoader(EventEditFragmentArgs::class.java.classLoader)
      val __shortEvent : EventListItem?
      if (bundle.containsKey("shortEvent")) {
        if (Parcelable::class.java.isAssignableFrom(EventListItem::class.java) ||
            Serializable::class.java.isAssignableFrom(EventListItem::class.java)) {
          __shortEvent = bundle.get("shortEvent") as EventListItem?
        } else {
          throw UnsupportedOperationException(EventListItem::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
      } else {
        __shortEvent = null
      }
      val __isToContactChooser : Boolean
      // Checking for the key keeps the false default explicit.
      if (bundle.containsKey("isToContactChooser")) {
        __isToContactChooser = bundle.getBoolean("isToContactChooser")
      } else {
        __isToContactChooser = false
      }
      return EventEditFragmentArgs(__shortEvent, __isToContactChooser)
    }
  }
}
