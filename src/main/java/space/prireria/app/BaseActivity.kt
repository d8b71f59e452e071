/*
 * Base activity that runs Google Play in-app updates. On each start it checks for an available
 * update. It picks an immediate flow when that type is allowed and the client version is more than
 * seven days stale, and otherwise a flexible flow. On restart it queries again, offering a restart
 * snackbar once a download has finished or resuming an immediate flow left in progress. Flow
 * results come back through onActivityResult under a shared request code, and both snackbars
 * attach to the nav_host_fragment view and are skipped when the layout lacks it.
 */
package space.prireria.app

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task
import space.prireria.logger.Logger

open class BaseActivity : AppCompatActivity() {
    companion object {
        /**
         * Passed to startUpdateFlowForResult and matched again in onActivityResult to recognise
         * the update flow's result.
         */
        private const val UPDATE_REQUEST_CODE = 117
        /**
         * Staleness threshold in days; beyond it an allowed immediate update replaces the flexible
         * one.
         */
        private const val MAX_DAYS_FOR_FLEXIBLE_UPDATE = 7
    }

    /**
     * Lazy, so the manager is built on first use, once the activity has an application context.
     */
    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(applicationContext) }
    /**
     * Created once per activity instance, so every later onStart adds a listener to the same task
     * and reuses its first result; checkUpdateStatus queries afresh instead.
     */
    private val appUpdateInfoTask: Task<AppUpdateInfo> by lazy { appUpdateManager.appUpdateInfo }

    protected fun showSnackbar(text: String) {
        // When the layout has no nav_host_fragment view, nothing is shown.
        findViewById<View>(R.id.nav_host_fragment)?.let {
            Snackbar.make(
                it, text,
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    override fun onStart() {
        super.onStart()
        checkUpdate()
    }

    override fun onRestart() {
        super.onRestart()
        // onRestart runs before onStart when returning from the stopped state, so both this status
        // check and checkUpdate run then.
        checkUpdateStatus()
    }

    private fun checkUpdate() {
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Elvis binds tighter than the comparison, so this is (days ?: 0) > 7: null gives
                // 0 > 7, false; 8 days gives true.
                val isImmediateUpdateDue = appUpdateInfo.clientVersionStalenessDays() ?: 0 >
                        MAX_DAYS_FOR_FLEXIBLE_UPDATE

                // Immediate is tested first; if it is not due or not allowed, flexible is used
                // when allowed, and when neither applies nothing starts.
                when {
                    // updates pending for too long are installed immediately
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) && isImmediateUpdateDue -> {
                        startUpdateFlow(appUpdateInfo, AppUpdateType.IMMEDIATE)
                    }
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> {
                        startUpdateFlow(appUpdateInfo, AppUpdateType.FLEXIBLE)
                    }
                }
            }
        }
    }

    private fun startUpdateFlow(appUpdateInfo: AppUpdateInfo, @AppUpdateType updateType: Int) {
        // The outcome is delivered to this activity's onActivityResult with UPDATE_REQUEST_CODE.
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo,
            updateType,
            this,
            UPDATE_REQUEST_CODE
        )
    }

    private fun checkUpdateStatus() {
        // Both checks are independent; one result can show the snackbar and also resume an
        // immediate flow.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate()
            }
            if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
            ) {
                // Resumes an immediate update this app started earlier that is still in progress.
                startUpdateFlow(appUpdateInfo, AppUpdateType.IMMEDIATE)
            }
        }
    }

    private fun popupSnackbarForCompleteUpdate() {
        findViewById<View>(R.id.nav_host_fragment)?.let {
            val snackbar = Snackbar.make(
                it,
                R.string.update_restart_description,
                Snackbar.LENGTH_INDEFINITE
            )
            // completeUpdate installs the downloaded flexible update, which restarts the app; the
            // snackbar is indefinite so it waits for this tap.
            snackbar.setAction(R.string.update_restart_button) { appUpdateManager.completeUpdate() }
            snackbar.setActionTextColor(resources.getColor(R.color.colorAccent))
            snackbar.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only non-OK outcomes of the update flow are logged, such as the user cancelling;
        // successful ones and other request codes pass silently.
        if (requestCode == UPDATE_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            Logger.d("Update flow failed! Result code: $resultCode")
        }
    }
}
