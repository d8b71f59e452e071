/*
 * Context extensions that check the contacts-read permission, check whether a package is
 * installed, and launch outside screens: a share chooser, map directions and this app's store
 * listing. Launch failures are handled differently per helper: the map one logs a missing handler,
 * the store one falls back to a web URL, and the share one catches nothing.
 */
package space.prireria.app.extentions

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.app.ActivityCompat

import space.prireria.logger.Logger

fun Context.isContactsPermissionGranted() =
    ActivityCompat.checkSelfPermission(
        this, Manifest.permission.READ_CONTACTS
    ) == PackageManager.PERMISSION_GRANTED

fun Context.shareSimpleTextIntent(text: String) {
    val sendIntent = Intent()
    sendIntent.action = Intent.ACTION_SEND
    sendIntent.putExtra(Intent.EXTRA_TEXT, text)
    sendIntent.type = "text/plain"
    startActivity(Intent.createChooser(sendIntent, null))
}

/**
 * The argument goes into the daddr query parameter as-is, without encoding, e.g. "50.45,30.52"
 * yields ...maps?daddr=50.45,30.52.
 */
fun Context.openSystemMapScreen(formattedCoordinates: String) {
    val intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("http://maps.google.com/maps?daddr=$formattedCoordinates")
    )
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Logger.e(e)
    }
}

fun Context.openMarketPage() {
    try {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=space.prireria.app")
            )
        )
    } catch (anfe: ActivityNotFoundException) {
        // Reached only when no app handles the market: scheme; the same listing then opens as an
        // https page.
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=space.prireria.app")
            )
        )
    }
}

/**
 * getPackageInfo returning means the package is installed, so the result is true; an unknown name
 * throws NameNotFoundException, mapped to false, and the returned info is discarded.
 */
fun Context.isAppExist(appPackage: String): Boolean = try {
    packageManager.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
