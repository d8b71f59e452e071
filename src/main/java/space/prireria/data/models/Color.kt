/*
 * Holds a color entry: a string id paired with an Int colorRes.
 */
package space.prireria.data.models

data class Color(var id: String = "",
                 var colorRes: Int)
