package space.prireria.data.models

/**
 * packagePath is an Android package name, and mimeType is that app's contacts data MIME type.
 */
enum class AppsPackages(val packagePath: String, val mimeType: String) {
    WHATSAPP("com.whatsapp", "vnd.android.cursor.item/vnd.com.whatsapp.profile"),
    TELEGRAM("org.telegram.messenger", "vnd.android.cursor.item/vnd.org.telegram.messenger.android.call.video"),
    VIBER("com.viber.voip", "vnd.android.cursor.item/vnd.com.viber.voip.viber_number_message")
}
