/*
 * Fragment extensions for navigation, keyboard dismissal and opening this app's system settings
 * page. navigateToScreen hides the keyboard before navigating and logs the
 * IllegalArgumentException that the Navigation library throws when the directions cannot be used
 * from the current destination, instead of crashing.
 */
package space.prireria.app.extentions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.Fragment
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController

import space.prireria.logger.Logger

fun Fragment.navigateToScreen(directions: NavDirections) {
    try {
        hideKeyboard()
        findNavController().navigate(directions)
    } catch (e: IllegalArgumentException) {
        Logger.e(e)
    }
}

fun Fragment?.hideKeyboard() {
    this?.activity?.let { activity ->
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager
        // With no focused view, a new unattached View supplies the token; its token is null, so in
        // that case nothing is hidden.
        imm.hideSoftInputFromWindow(
            (activity.currentFocus
                ?: View(activity)).windowToken, 0
        )
    }
}

fun Fragment.openApplicationSettings() {
    // Returns silently when the fragment is not attached to an activity.
    val activity = activity ?: return
    val packageName = activity.packageName
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    // Builds a package:<name> URI, which the details-settings action needs in order to open this
    // app's page.
    val uri = Uri.fromParts("package", packageName, null)
    intent.data = uri
    activity.startActivity(intent)
}
