/*
 * Extends UserProfile with freshman fields read from JSON, plus strings derived from the inherited
 * birthday, displayName and id.
 */
package app.events

import app.ixvario.model.UserProfile
import app.compose.extensions.formatLocalizedDate
import app.util.getBooleanOrThrow
import app.util.getIntOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

class Freshman(jsonObject: JSONObject) : UserProfile(jsonObject) {
    val introduction = jsonObject.getStringOrThrow("introduction", "")
    val favorite = jsonObject.getBooleanOrThrow("isFavorite", false)
    /**
     * Empty when there is no birthday; otherwise the birthday's local date formatted for the
     * locale.
     */
    val dateText = birthday?.toLocalDate()?.formatLocalizedDate() ?: ""
    val arrivalYear = jsonObject.getIntOrNull("arrivalYear")

    val email = jsonObject.getStringOrThrow("email", "")
    val phone = jsonObject.getStringOrThrow("phone", "")
    val study = jsonObject.getStringOrThrow("study", "")
    val displayName2: String
        get() = displayName
    /**
     * Rebuilt from id on each read, e.g. id 42 gives favorite_42.
     */
    val favoriteKey get() = "favorite_${id}"
}
