/*
 * Plain data holder; only id and colorId lack defaults and must be passed.
 */
package space.prireria.data.models

data class Calendar(val id: String, var title: String? = null, var description: String? = null,
    val colorId: String?, var colorHex: String? = null)
