// Stand-in for Play Core's in-app update (AppUpdateManagerFactory, AppUpdateManager,
// AppUpdateInfo): the store always answers that no update is available, so no flow starts.
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task

class AppUpdateInfo internal constructor(
    private val availability: Int,
    private val status: Int
) {
    fun updateAvailability(): Int = availability

    fun installStatus(): Int = status

    fun clientVersionStalenessDays(): Int? = null

    /**
     * No update type is allowed while no update is available.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isUpdateTypeAllowed(appUpdateType: Int): Boolean = availability == UpdateAvailability.UPDATE_AVAILABLE
}

class AppUpdateManager internal constructor() {

    val appUpdateInfo: Task<AppUpdateInfo>
        get() = Task.forResult(AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.UNKNOWN))

    /**
     * False: with no update available there is no flow to start.
     */
    @Suppress("UNUSED_PARAMETER")
    fun startUpdateFlowForResult(appUpdateInfo: AppUpdateInfo, appUpdateType: Int, activity: Activity, requestCode: Int): Boolean =
        false

    fun completeUpdate(): Task<Void?> = Task.forResult(null)
}

object AppUpdateManagerFactory {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun create(context: Context): AppUpdateManager = AppUpdateManager()
}
