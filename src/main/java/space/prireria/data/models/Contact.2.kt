package space.prireria.data.models

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class Contact(
    var firstName: String? = EMPTY_STRING,
    var lastName: String? = EMPTY_STRING,
    var displayName: String? = EMPTY_STRING,
    var nickName: String? = EMPTY_STRING,
    var phoneNumbers: MutableMap<String?, String>? = null,
    var contactId: String? = EMPTY_STRING,
    var userId: String? = EMPTY_STRING,
    var note: String? = EMPTY_STRING,
    var emails: MutableMap<String?, String>? = null,
    var photo: String? = EMPTY_STRING,
    var websites: MutableMap<String?, String>? = null,
    var photoFieldId: String? = null,
    var isHidden: Boolean? = null,
    var labels: List<String>? = null
){
    /**
     * Excluded from Firestore; being outside the constructor, it is also left out of equals,
     * hashCode and copy.
     */
    @Exclude
    var contactSelected: Boolean = false
}

/**
 * contactId is checked for null only; displayName, nickName and websites are ignored.
 */
fun Contact.isEmpty(): Boolean {
    return firstName.isNullOrEmpty() &&
            lastName.isNullOrEmpty() &&
            phoneNumbers.isNullOrEmpty() &&
            (contactId == null) &&
            emails.isNullOrEmpty() &&
            photo.isNullOrEmpty()
}

fun Contact.isService(): Boolean {
    return phoneNumbers.isNullOrEmpty()
            && emails.isNullOrEmpty()
            && websites.isNullOrEmpty()
}


fun Contact.isDefective(): Boolean {
    return (displayName.isNullOrEmpty())
            && firstName.isNullOrEmpty()
            && lastName.isNullOrEmpty()
}

/**
 * Non-empty values from another overwrite these; putAll lets another win on equal map keys.
 * contactId and labels are kept.
 */
fun Contact.mergeContacts(another: Contact){
    if (!another.firstName.isNullOrEmpty()) firstName = another.firstName
    if (!another.lastName.isNullOrEmpty()) lastName = another.lastName
    if (!another.displayName.isNullOrEmpty()) displayName = another.displayName
    if (!another.nickName.isNullOrEmpty()) nickName = another.nickName
    if (!another.userId.isNullOrEmpty()) userId = another.userId
    if (!another.note.isNullOrEmpty()) note = another.note
    if (!another.photo.isNullOrEmpty()) photo = another.photo
    if (!another.photoFieldId.isNullOrEmpty()) photoFieldId = another.photoFieldId
    another.phoneNumbers?.let {
        if (phoneNumbers == null) phoneNumbers = mutableMapOf()
        phoneNumbers?.putAll(it)
    }
    another.emails?.let {
        if (emails == null) emails = mutableMapOf()
        emails?.putAll(it)
    }
    another.websites?.let {
        if (websites == null) websites = mutableMapOf()
        websites?.putAll(it)
    }
    // Once either side is true the result stays true; a null in another leaves isHidden unchanged.
    another.isHidden?.let {
        isHidden = (isHidden == true) || (another.isHidden == true)
    }
}
