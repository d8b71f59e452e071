/*
 * Pairs each address part with a fixed string key.
 */
package space.prireria.data.models

enum class AddressFieldKeys(val key: String) {
    COUNTRY("country"),
    CITY("city"),
    POST_CODE("postCode"),
    STREET("street"),
    REGION("region")
}
