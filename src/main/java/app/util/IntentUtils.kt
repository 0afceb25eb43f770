package app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Builds and starts the intents that leave the app: browser, app settings and the like. */
object IntentUtils {
    fun createViewIntent(url: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /** Returns false when no app on the device can handle the intent. */
    fun startIntent(context: Context, intent: Intent): Boolean {
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Logger.error("No activity for $intent")
            false
        }
    }

    /** Opens this app's page in the system settings, where the user can grant permissions. */
    fun openAppSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        startIntent(context, intent)
    }
}
