/*
 * Message-only RuntimeException subclass, so throwing it needs no throws declaration.
 */
package space.prireria.data.exceptions

class RemoteConfigEmptyException(message: String): RuntimeException(message)
