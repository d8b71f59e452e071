/*
 * Names three permission requests as plain constants with no attached values.
 */
package space.prireria.data.models

enum class PermissionRequests {
    REQUEST_PHONE_CALL,
    REQUEST_TELEGRAM_CALL,
    REQUEST_READ_CONTACTS
}
