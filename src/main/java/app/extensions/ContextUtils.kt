package app.extensions

import android.content.Context
import android.content.SharedPreferences
import app.util.defaultPreferences

object ContextUtils {
    /** The app's settings: the default preferences, which outlive a logout. */
    fun settings(context: Context): SharedPreferences = context.defaultPreferences
}
