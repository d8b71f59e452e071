/*
 * Pairs three messaging apps with fixed lowercase string keys.
 */
package space.prireria.data.models

enum class AppsFieldTypes(val key: String) {
    WHATSAPP("whatsapp"),
    TELEGRAM("telegram"),
    VIBER("vider")
}
