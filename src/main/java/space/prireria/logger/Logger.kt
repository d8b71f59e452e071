package space.prireria.logger

import timber.log.Timber

object Logger {

    /**
     * LoggerDebugTree prefixes every tag with this, e.g. tag "Main" becomes "PrireriaSpace_Main".
     */
    const val TAG = "PrireriaSpace_"

    /**
     * Init method to initialise Logger
     *
     * @param crashreporting CrashReportingTree (extends Timber.Tree)
     */

    fun init(crashreporting: CrashReportingTree?) {
        // With null, no tree is planted here, so messages reach only trees planted elsewhere.
        if (crashreporting != null) {
            Timber.plant(crashreporting)
        }
    }

    /**
     * Log Debug Messages
     *
     * @param message String - Message String with Format
     * @param objects Any (varargs) - values that needs to be inserted in message String
     */
    fun d(message: String, vararg objects: Any) {
        Timber.d(message, *objects)
    }

    /**
     * Log Info Messages
     *
     * @param message String - Message String with Format
     * @param objects Any (varargs) - values that needs to be inserted in message String
     */
    fun logI(message: String, vararg objects: Any) {
        Timber.i(message, *objects)
    }

    /**
     * Log Error Messages with a throwable
     */
    fun e(throwable: Throwable, message: String? = null, vararg objects: Any) {
        // The message may be null, in which case Timber logs the throwable's stack trace alone.
        Timber.e(throwable, message, *objects)
    }
}
