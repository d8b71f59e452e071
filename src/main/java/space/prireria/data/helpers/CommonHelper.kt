/*
 * Checks for the main thread: Looper.isCurrentThread on API 23+, else compares Thread objects.
 */
package space.prireria.data.helpers

import android.os.Build
import android.os.Looper

fun isMainThread(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    Looper.getMainLooper().isCurrentThread
} else {
    Thread.currentThread() == Looper.getMainLooper().thread
}
