/*
 * Maps three kinds of website field to lowercase string keys.
 */
package space.prireria.data.models

enum class WebsiteFieldTypes(val key: String) {
    WORK("work"),
    CUSTOM("custom"),
    HOME("home")
}
