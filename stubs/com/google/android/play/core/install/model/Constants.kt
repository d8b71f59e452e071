// Stand-in for Play Core's install model constants: AppUpdateType (also an annotation),
// UpdateAvailability and InstallStatus.
package com.google.android.play.core.install.model

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
annotation class AppUpdateType {
    companion object {
        const val FLEXIBLE = 0
        const val IMMEDIATE = 1
    }
}

object UpdateAvailability {
    const val UPDATE_NOT_AVAILABLE = 1
    const val UPDATE_AVAILABLE = 2
    const val DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3
}

object InstallStatus {
    const val UNKNOWN = 0
    const val DOWNLOADED = 11
}
