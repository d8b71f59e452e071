/*
 * Sends Timber entries at info level and above to a CrashlyticsReporter, and also reports any
 * throwable as an error or a warning, depending on the priority.
 */
package space.prireria.logger

import android.util.Log
import timber.log.Timber

/**
 * @see Timber.Tree
 */
class CrashReportingTree(private val crashLogger: CrashlyticsReporter) : Timber.Tree() {
    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?
    ) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return
        }
        crashLogger.log(priority, tag, message)
        // A throwable logged at INFO or ASSERT is not reported; only its message line is sent.
        if (t != null) {
            if (priority == Log.ERROR) {
                crashLogger.logError(t)
            } else if (priority == Log.WARN) {
                crashLogger.logWarning(t)
            }
        }
    }
}
