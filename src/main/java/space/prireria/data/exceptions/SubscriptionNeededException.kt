/*
 * Unchecked exception with just a message, caught by this specific type.
 */
package space.prireria.data.exceptions

class SubscriptionNeededException(message: String): RuntimeException(message)
