/*
 * Builds one picker option from a JSON object. The option is an activity with a title, a subtitle
 * and a list of room strings. The object's properties are read once, in the constructor, and then
 * stay fixed.
 */
package app.rooms

import app.compose.extensions.getStringList
import app.picker.OptionItem
import app.util.getJsonArrayOrNull
import app.util.getOptionalString
import app.util.getStringOrThrow
import org.json.JSONObject

/**
 * Picker option: an activity with the rooms it can take place in.
 */
class ActivityCategory(jsonObject: JSONObject) : OptionItem {

    /**
     * The id is read without a fallback, while title and subtitle fall back to an empty string
     * when absent.
     */
    override val id = jsonObject.getStringOrThrow(
        KEY_ID
    )

    override val title = jsonObject.getStringOrThrow(
        KEY_TITLE, ""
    )

    val subtitle = jsonObject.getStringOrThrow(
        KEY_SUBTITLE, ""
    )

    /**
     * The rooms list is empty when the array is missing or gives no list, so callers never handle
     * null here.
     */
    val rooms = jsonObject
        .getJsonArrayOrNull(KEY_ROOMS)
        ?.getStringList()
        ?: emptyList()


    private companion object {
        private const val KEY_ID =
            "id"

        private const val KEY_TITLE =
            "title"

        private const val KEY_SUBTITLE =
            "subtitle"

        private const val KEY_ROOMS =
            "rooms"
    }

}
