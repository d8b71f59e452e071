/*
 * Holds the day, month and year for one screen. toBundle writes them under the keys "day", "month"
 * and "year", and fromBundle reads them back under the same keys, so a key renamed in one place
 * must be renamed in the other.
 */
package space.prireria.app.ui.event

import android.os.Bundle

import androidx.navigation.NavArgs

data class EventsByDateListFragmentArgs(
  val day: Int,
  val month: Int,
  val year: Int
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("day", this.day)
    result.putInt("month", this.month)
    result.putInt("year", this.year)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): EventsByDateListFragmentArgs {
      bundle.setClassLoader(EventsByDateListFragmentArgs::class.java.classLoader)
      val __day : Int
      if (bundle.containsKey("day")) {
        __day = bundle.getInt("day")
      } else {
        throw IllegalArgumentException("Required argument \"day\" is missing and does not have an android:defaultValue")
      }
      val __month : Int
      if (bundle.containsKey("month")) {
        __month = bundle.getInt("month")
      } else {
        throw IllegalArgumentException("Required argument \"month\" is missing and does not have an android:defaultValue")
      }
      val __year : Int
      if (bundle.containsKey("year")) {
        __year = bundle.getInt("year")
      } else {
        throw IllegalArgumentException("Required argument \"year\" is missing and does not have an android:defaultValue")
      }
      return EventsByDateListFragmentArgs(__day, __month, __year)
    }
  }
}
