package app.core

import android.content.Context
import android.content.SharedPreferences
import app.compose.extensions.openEncryptedPrefs
import app.util.defaultPreferences

/**
 * Holds the application context for code that has no context of its own. The application assigns
 * [context] when it starts; reading it earlier throws UninitializedPropertyAccessException.
 */
object AppContextProvider {
    lateinit var context: Context
    @JvmName("contextOf") fun getContext(): Context = context

    /** The encrypted preferences that hold the session: access token, member id and name. */
    fun sessionPreferences(): SharedPreferences = context.openEncryptedPrefs()

    /** The default preferences of the app, which outlive a logout. */
    fun appPreferences(): SharedPreferences = context.defaultPreferences
}
