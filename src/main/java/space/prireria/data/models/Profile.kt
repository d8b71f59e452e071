/*
 * Holds a user profile for Firestore. Annotations on each getter and setter map the Kotlin names
 * to the stored field names kept as constants, such as name to display_name. Default values on
 * every parameter give Kotlin a no-argument constructor, which Firestore uses when reading.
 */
package space.prireria.data.models

import com.google.firebase.firestore.PropertyName

data class Profile(
    @get:PropertyName(FIELD_ID)
    @set:PropertyName(FIELD_ID)
    var uid: String = "",
    @get:PropertyName(FIELD_NAME)
    @set:PropertyName(FIELD_NAME)
    var name: String? = null,
    @get:PropertyName(FIELD_AVATAR_URL)
    @set:PropertyName(FIELD_AVATAR_URL)
    var avatarUrl: String? = null,
    @get:PropertyName(FIELD_PHONE_NUMBER)
    @set:PropertyName(FIELD_PHONE_NUMBER)
    var phoneNumber: String? = null,
    @get:PropertyName(FIELD_EMAIL)
    @set:PropertyName(FIELD_EMAIL)
    var email: String? = null,
) {
    companion object {
        const val FIELD_ID = "uid"
        const val FIELD_NAME = "display_name"
        const val FIELD_AVATAR_URL = "avatar_url"
        const val FIELD_PHONE_NUMBER = "phone_number"
        const val FIELD_EMAIL = "email"
    }
}
