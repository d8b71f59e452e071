/*
 * Exposes an initialize hook and a nullable current user id.
 */
package space.prireria.data.repositories

interface UserHolder {
    fun initialize()
    val id: String?
}
