/*
 * Parses a dashboard countdown from JSON and returns null instead of throwing when the
 * JSONException handler is reached, printing the stack trace.
 */
package app.config

import app.util.getLongOrThrow
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject

class Countdown(val timestamp: Long, val subtitle: String) {
    companion object {
        fun parse(jsonObject: JSONObject): Countdown? = try {
            // The timestamp is multiplied by 1000, so a stored 1700000000 becomes 1700000000000.
            Countdown(
                timestamp = jsonObject.getLongOrThrow("timestamp") * 1000L,
                subtitle = jsonObject.getStringOrThrow("subtitle", ""),
            )
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }
}
