/*
 * Lists event sources, each paired with a short string key that differs from its constant name.
 * Any code matching by key depends on these exact strings.
 */
package space.prireria.data.models

enum class EventOriginType(val key: String) {
    MY_EVENTS("own"),
    NATIONAL("national"),
    LOCAL("local"),
    RELIGIOUS("religious"),
    OBSERVANCE("observance"),
    CONTACTS_BIRTHDAY("contact_b"),
    GOOGLE_NATIONAL("google_n"),
    GOOGLE_EVENTS("google_e"),
    GOOGLE_BIRTHDAY("google_b"),
    FACEBOOK_EVENTS("face_e"),
    FACEBOOK_BIRTHDAY("face_b")
}
