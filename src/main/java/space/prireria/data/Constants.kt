/*
 * Holds shared compile-time constants: argument keys, a day-name date pattern (e.g. Mon, Jan 5),
 * two count limits and store links.
 */
package space.prireria.data

object Constants {
    const val CONTACT_ID_ARG = "contactId"
    const val EMPTY_STRING = ""
    const val EVENT_ID_ARG = "eventId"
    const val EVENT_DETAILS_DATE_FORMAT = "EEE, MMM d"

    const val FREE_COUNTRIES_NUMBER = 2
    const val FREE_EVENT_NUMBER = 15

    const val PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=space.prireria.app"
    const val PLAY_STORE_APP_LINK = "market://details?id=space.prireria.app"
}
