/*
 * Contact is a Firestore-mapped record whose properties are stored under snake_case field names,
 * and unknown stored fields are ignored on read. The add methods create each map lazily and then
 * fill it. setPhotoFromBytes and photoBytes convert the photo between raw bytes and a Base64
 * string. The comparison methods give three levels of matching: shortEqual, then mainInfoEqual,
 * then full equals. The extension functions classify a contact as empty, service-only or nameless,
 * and mergeContacts folds a second contact's non-empty data into this one.
 */
package space.prireria.data.models

import android.util.Base64
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor,
 * which Firestore needs to build instances when reading.
 */
@IgnoreExtraProperties
data class Contact constructor(
    @get:PropertyName("first_name")
    @set:PropertyName("first_name")
    var firstName: String? = null,
    @get:PropertyName("last_name")
    @set:PropertyName("last_name")
    var lastName: String? = null,
    @get:PropertyName("display_name")
    @set:PropertyName("display_name")
    var displayName: String? = null,
    @get:PropertyName("nick_name")
    @set:PropertyName("nick_name")
    var nickName: String? = null,
    @get:PropertyName("phone_numbers")
    @set:PropertyName("phone_numbers")
    var phoneNumbers: MutableMap<String, String>? = null,
    @get:PropertyName("emails")
    @set:PropertyName("emails")
    var emails: MutableMap<String, String>? = null,
    @get:PropertyName("apps")
    @set:PropertyName("apps")
    var apps: MutableMap<String, String>? = null,
    @get:PropertyName("websites")
    @set:PropertyName("websites")
    var websites: MutableMap<String, String>? = null,
    @get:PropertyName("uid")
    @set:PropertyName("uid")
    var userId: String? = null,
    @get:PropertyName("contact_id")
    @set:PropertyName("contact_id")
    var contactId: Long? = null,
    @get:PropertyName("note")
    @set:PropertyName("note")
    var note: String? = null,
    @get:PropertyName("photo")
    @set:PropertyName("photo")
    var photo: String? = null,
    @get:PropertyName("photoFieldId")
    @set:PropertyName("photoFieldId")
    var photoFieldId: String? = null,
    @get:PropertyName("is_hidden")
    @set:PropertyName("is_hidden")
    var isHidden: Boolean? = null
) : Comparable<Contact> {

    // Excluded from Firestore and declared outside the constructor, so reading does not set it and
    // copy() leaves it as an empty string; equals and hashCode still include it while toString
    // leaves it out.
    @Exclude
    var id = ""

    override fun compareTo(other: Contact): Int {
        // A null displayName on either side compares as "", so named contacts sort after it.
        return (displayName ?: "").compareTo(other.displayName ?: "")
    }

    /**
     * Check only basic fields of contact
     *
     * @param other - contact for checking
     */
    @Exclude
    fun shortEqual(other: Contact?): Boolean {
        // A null other gives true only when this contact's displayName and photo are both null,
        // since other?.x is then null on each side.
        return this.displayName == other?.displayName &&
                this.photo == other?.photo
    }

    /**
     * Same display name and at least one shared phone number or e-mail
     * (or equal phone number or e-mail maps)
     * @param other - contact to compare with
     */
    @Exclude
    fun mainInfoEqual(other: Contact): Boolean {
        // Two null phone maps count as equal, so two contacts with the same display name and no
        // phone numbers match here; the any checks compare map values, not keys.
        return this.displayName == other.displayName
                && (this.phoneNumbers == other.phoneNumbers
                || this.phoneNumbers?.values?.any { other.phoneNumbers?.containsValue(it) == true } == true
                || this.emails == other.emails
                || this.emails?.values?.any { other.emails?.containsValue(it) == true } == true
                )
    }

    @Exclude
    fun addEmail(emailAddress: String, emailType: EmailFieldTypes) {
        // Emails are keyed by address with the type key as value, so adding the same address again
        // replaces its type rather than adding a second entry.
        if (emails == null) emails = mutableMapOf()
        emails?.put(emailAddress, emailType.key)
    }

    fun addApp(phoneNumber: String, appType: AppsFieldTypes) {
        if (apps == null) apps = mutableMapOf()
        // Unlike the other maps, apps is keyed by the type key, so each app type holds one number
        // and a second add of that type overwrites it; getApp reads it back by the same key.
        apps?.put(appType.key, phoneNumber)
    }

    fun getApp(appType: AppsFieldTypes): String? {
        return apps?.get(appType.key)
    }


    fun addPhoneNumber(phoneNumber: String, type: PhoneFieldTypes) {
        if (phoneNumbers == null) phoneNumbers = mutableMapOf()
        // Only plain spaces are removed before the number becomes the key, e.g. "+1 555 0100" is
        // stored as "+15550100", so spaced and unspaced forms of a number share one entry.
        phoneNumbers?.put(phoneNumber.replace(" ", ""), type.key)
    }

    fun addWebsite(site: String, type: WebsiteFieldTypes) {
        if (websites == null) websites = mutableMapOf()
        websites?.put(site, type.key)
    }

    fun setPhotoFromBytes(value: ByteArray?) {
        if (value == null) {
            photo = null
            return
        }
        // An empty array encodes to an empty string, which photoBytes then reads back as null
        // rather than as an empty array.
        photo = Base64.encodeToString(value, Base64.DEFAULT)
    }


    // The getter is excluded so Firestore does not write the decoded bytes as a separate field
    // next to photo.
    @get:Exclude
    val photoBytes: ByteArray?
        get() {
            if (photo.isNullOrEmpty()) return null
            return try {
                Base64.decode(photo, Base64.DEFAULT)
            } catch (ex: IllegalArgumentException) {
                null
            }
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Contact
        if (firstName != other.firstName) return false
        if (lastName != other.lastName) return false
        if (displayName != other.displayName) return false
        if (nickName != other.nickName) return false
        if (phoneNumbers != other.phoneNumbers) return false
        if (emails != other.emails) return false
        if (apps != other.apps) return false
        if (websites != other.websites) return false
        if (userId != other.userId) return false
        if (contactId != other.contactId) return false
        if (note != other.note) return false
        if (photo != other.photo) return false
        if (photoFieldId != other.photoFieldId) return false
        if (isHidden != other.isHidden) return false
        if (id != other.id) return false

        return true
    }

    /**
     * Uses the same fields as equals, so the two stay consistent.
     */
    override fun hashCode(): Int {
        // Null fields contribute 0, and Int overflow simply wraps, which is acceptable for a hash.
        var result = firstName?.hashCode() ?: 0
        result = 31 * result + (lastName?.hashCode() ?: 0)
        result = 31 * result + (displayName?.hashCode() ?: 0)
        result = 31 * result + (nickName?.hashCode() ?: 0)
        result = 31 * result + (phoneNumbers?.hashCode() ?: 0)
        result = 31 * result + (emails?.hashCode() ?: 0)
        result = 31 * result + (apps?.hashCode() ?: 0)
        result = 31 * result + (websites?.hashCode() ?: 0)
        result = 31 * result + (userId?.hashCode() ?: 0)
        result = 31 * result + (contactId?.hashCode() ?: 0)
        result = 31 * result + (note?.hashCode() ?: 0)
        result = 31 * result + (photo?.hashCode() ?: 0)
        result = 31 * result + (photoFieldId?.hashCode() ?: 0)
        result = 31 * result + (isHidden?.hashCode() ?: 0)
        result = 31 * result + id.hashCode()
        return result
    }

    override fun toString(): String {
        return "Contact(firstName=$firstName, lastName=$lastName, displayName=$displayName, nickName=$nickName," +
                " phoneNumbers=$phoneNumbers, emails=$emails, apps=$apps, websites=$websites, " +
                "userId=$userId, contactId=$contactId, note=$note, photo=$photo, photoFieldId=$photoFieldId, " +
                "isHidden=$isHidden)"
    }
}

/**
 * Only names, phone numbers, contactId, emails and photo are checked, so a contact holding just a
 * displayName, nickName, note, website or app still counts as empty.
 */
fun Contact.isEmpty(): Boolean {
    return firstName.isNullOrEmpty() &&
            lastName.isNullOrEmpty() &&
            phoneNumbers.isNullOrEmpty() &&
            (contactId == null) &&
            emails.isNullOrEmpty() &&
            photo.isNullOrEmpty()
}

/**
 * apps is not consulted, so a contact that has only app entries still counts as a service.
 */
fun Contact.isService(): Boolean {
    return phoneNumbers.isNullOrEmpty()
            && emails.isNullOrEmpty()
            && websites.isNullOrEmpty()
}


/**
 * True only when all three name fields are null or empty; nickName does not count as a name here.
 */
fun Contact.isDefective(): Boolean {
    return (displayName.isNullOrEmpty())
            && firstName.isNullOrEmpty()
            && lastName.isNullOrEmpty()
}

/**
 * Non-empty values from another overwrite these; putAll lets another win on equal map keys.
 * contactId and apps are kept.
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
    // If this map is null, a new one is created and filled rather than referencing another's map,
    // so later changes to another's map do not show up in this contact.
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
    // Runs only when another has a value, and the result is then an OR: e.g. this true and another
    // false stays true, while this null and another false becomes false.
    another.isHidden?.let {
        isHidden = (isHidden == true) || (another.isHidden == true)
    }
}
