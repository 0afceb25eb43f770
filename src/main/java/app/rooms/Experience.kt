/*
 * Parses one experience block from JSON. It reads its text fields and turns its nested activities
 * and rooms arrays into ActivityCategory and Room objects. Each element of those arrays goes
 * through the matching private factory. A missing array yields an empty list rather than null.
 */
package app.rooms

import app.compose.extensions.mapJsonObjects
import app.util.getJsonArrayOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject
import app.util.getOptionalString

class Experience(jsonObject: JSONObject) {

    private val id = jsonObject.getOptionalString(KEY_ID)


    /**
     * The title uses getOptionalString, unlike text, which passes an empty-string fallback to
     * getStringOrThrow.
     */
    val title = jsonObject.getOptionalString(KEY_TITLE)

    val text =
        jsonObject.getStringOrThrow(KEY_TEXT, "")

    /**
     * imageUrl stays nullable, so callers must handle an experience with no image.
     */
    val imageUrl =
        jsonObject.getStringOrNull(KEY_IMAGE_URL)

    /**
     * Each object in the activities array becomes an ActivityCategory through createActivity. For
     * example, an array of two objects gives a list of two categories, in the same order.
     */
    val activities = jsonObject
        .getJsonArrayOrNull(KEY_ACTIVITIES)
        ?.mapJsonObjects(convert = ::createActivity)
        ?: emptyList()

    val rooms =
        jsonObject
            .getJsonArrayOrNull(KEY_ROOMS)
            ?.mapJsonObjects(convert = ::createRoom)
            ?: emptyList()


    private fun createActivity(jsonObject: JSONObject) =
        ActivityCategory(jsonObject)

    private fun createRoom(jsonObject: JSONObject) =
        Room(jsonObject)


    private companion object {
        private const val KEY_ID =
            "id"

        private const val KEY_TITLE =
            "title"

        private const val KEY_TEXT =
            "text"

        private const val KEY_IMAGE_URL =
            "imageUrl"

        private const val KEY_ACTIVITIES =
            "activities"

        private const val KEY_ROOMS =
            "rooms"
    }

}
