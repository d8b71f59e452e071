/*
 * Pairs each email field kind with the lowercase string used as its key.
 */
package space.prireria.data.models

enum class EmailFieldTypes(val key: String) {
    WORK("work"),
    CUSTOM("custom"),
    HOME("home")
}
