/*
 * Carries the details screen's contact id to and from a Bundle under the "contactId" key.
 */
package space.prireria.app.ui.contacts

import android.os.Bundle

import androidx.navigation.NavArgs

data class ContactDetailsFragmentArgs(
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
        fun fromBundle(bundle: Bundle): ContactDetailsFragmentArgs {
            // Sets the class loader used when the bundle's values are unparcelled.
            bundle.setClassLoader(ContactDetailsFragmentArgs::class.java.classLoader)
            val __contactId : String?
            if (bundle.containsKey("contactId")) {
                __contactId = bundle.getString("contactId")
                if (__contactId == null) {
                    throw IllegalArgumentException("Argument \"contactId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"contactId\" is missing and does not have an android:defaultValue")
            }
            return ContactDetailsFragmentArgs(__contactId)
        }
    }
}
