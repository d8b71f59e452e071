/*
 * Starts a remote config fetch-and-activate when the repository is constructed and serves the
 * calendar API key from the active values. Each read first goes through checkInitialization, which
 * blocks the calling thread until that first fetch ends, so reads see the fetched values if it
 * succeeded and the previously active ones if it failed.
 */
package space.prireria.data.repositories

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import java.util.concurrent.ExecutionException
import space.prireria.logger.Logger

class RemoteConfigRepository() {

    /**
     * The fetch starts as soon as the object is built, and the listener only logs the outcome.
     */
    private var initTask: Task<Boolean>? = Firebase.remoteConfig.fetchAndActivate()
        .addOnCompleteListener {
            if (it.isSuccessful) {
                Logger.d("Fetch and activate succeeded")
            } else {
                Logger.d("Fetch failed")
            }
        }

    private val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig

    // Blocks until the first fetch has finished, then drops the task.
    private fun checkInitialization() {
        // A finished task is dropped, so later reads skip the wait entirely.
        if (initTask?.isComplete == true) {
            initTask = null
        } else if (initTask != null && initTask?.isComplete == false) {
            try {
                initTask?.let { Tasks.await(it) }
            } catch (e: ExecutionException) {
                // The fetch failed: getString answers the values already active.
            }
        }
    }

    companion object {
        private const val CAL_API_KEY = "calendarific_api_key"
    }

    fun getCalendarApiKey(): String {
        checkInitialization()
        return remoteConfig.getString(CAL_API_KEY)
    }
}
