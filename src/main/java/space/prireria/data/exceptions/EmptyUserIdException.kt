/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package space.prireria.data.exceptions

class EmptyUserIdException(message: String): RuntimeException(message)
