/*
 * Reacts to every broadcast it receives by enqueuing the notification worker, and does nothing
 * when no context is passed.
 */
package space.prireria.app.workers.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            NotificationWorker.startWork(it)
        }
    }
}
