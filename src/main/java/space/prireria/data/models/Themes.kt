/*
 * Lists five theme choices, including an UNDEFINED constant alongside SYSTEM.
 */
package space.prireria.data.models

enum class Themes {
    LIGHT,
    DARK,
    BATTERY,
    SYSTEM,
    UNDEFINED
}
