/*
 * Receives the log lines, errors and warnings that CrashReportingTree forwards.
 */
package space.prireria.logger

interface CrashlyticsReporter {

    fun log(priority: Int, tag: String?, message: String)

    fun logError(t: Throwable)

    fun logWarning(t: Throwable)
}
