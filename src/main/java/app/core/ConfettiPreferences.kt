/*
 * Records, per app part, whether countdown confetti was shown, as boolean fields of one JSON
 * object stored as a string under a single SharedPreferences key. setShown reads the whole object,
 * changes one part's field and writes it back, so the other parts' flags survive.
 */
package app.core

import android.content.SharedPreferences
import app.util.getBooleanOrThrow
import app.util.putString
import org.json.JSONObject

object ConfettiPreferences {
    // SharedPreferences key holding the per-part flags as a JSON object
    private val COUNTDOWN_CONFETTI_KEY = "countdownConfettiShown"
    
    fun getPrefsKey(): String = COUNTDOWN_CONFETTI_KEY
    
    /**
     * A missing key gives an empty object, so no part is marked as shown.
     */
    fun readPreferences(prefs: SharedPreferences): JSONObject =
        JSONObject(prefs.getString(COUNTDOWN_CONFETTI_KEY, null) ?: "{}")

    fun isShown(prefs: SharedPreferences, appPart: AppPart): Boolean =
        readPreferences(prefs).getBooleanOrThrow(getPartKey(appPart), false)

    fun setShown(prefs: SharedPreferences, appPart: AppPart, shown: Boolean) {
        readPreferences(prefs).apply {
            put(getPartKey(appPart), shown)
            prefs.putString(COUNTDOWN_CONFETTI_KEY, toString())
        }
    }

    fun getPartKey(appPart: AppPart): String = when (appPart) {
        AppPart.MAIN -> "main"
        AppPart.LUSTRUM -> "lustrum"
        AppPart.BELRAREX -> "belrarex"
    }
}
