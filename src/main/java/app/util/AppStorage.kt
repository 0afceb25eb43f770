package app.util

import android.content.Context
import android.content.SharedPreferences
import app.compose.extensions.clearEncryptedPrefs
import app.compose.extensions.openEncryptedPrefs

/** The app's stored state: the encrypted session storage and the plain settings. */
object AppStorage {
    /** Opens the encrypted storage; throws when its keys or values can't be read. */
    fun open(context: Context) {
        context.openEncryptedPrefs()
    }

    /** Erases the encrypted storage with its keys, so that the next [open] starts empty. */
    fun reset(context: Context) = context.clearEncryptedPrefs()

    /** A snapshot of the stored settings. */
    fun load(settings: SharedPreferences): Map<String, *> = settings.all
}
