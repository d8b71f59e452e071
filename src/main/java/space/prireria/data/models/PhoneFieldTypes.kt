/*
 * Maps four kinds of phone field to lowercase string keys.
 */
package space.prireria.data.models

enum class PhoneFieldTypes(val key: String) {
    WORK("work"),
    MOBILE("mobile"),
    CUSTOM("custom"),
    HOME("home")
}
