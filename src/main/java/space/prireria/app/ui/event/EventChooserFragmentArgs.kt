/*
 * Holds the required contactId navigation argument and converts it to and from a Bundle under the
 * "contactId" key. fromBundle throws IllegalArgumentException when the key is absent or holds
 * null.
 */
package space.prireria.app.ui.event

import android.os.Bundle

import androidx.navigation.NavArgs

data class EventChooserFragmentArgs(
    val contactId: String
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("contactId", this.contactId)
        return result
    }

    companion object {
        @JvmStatic
        @Suppress("unused")
        fun fromBundle(bundle: Bundle): EventChooserFragmentArgs {
            // Sets the bundle's class loader to this class's loader before any value is read.
            bundle.classLoader = EventChooserFragmentArgs::class.java.classLoader
            val __contactId : String?
            if (bundle.containsKey("contactId")) {
                __contactId = bundle.getString("contactId")
                if (__contactId == null) {
                    throw IllegalArgumentException("Argument \"contactId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"contactId\" is missing and does not have an android:defaultValue")
            }
            return EventChooserFragmentArgs(__contactId)
        }
    }
}
