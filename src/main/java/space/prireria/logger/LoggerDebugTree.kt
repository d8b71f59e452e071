package space.prireria.logger

import timber.log.Timber

/**
 * @see Timber.DebugTree
 */
class LoggerDebugTree : Timber.DebugTree() {

    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?
    ) {
        // A null tag still gets the prefix, yielding "PrireriaSpace_null" through string
        // concatenation.
        super.log(priority, Logger.TAG + tag, message, t)
    }
}
