package app.rooms

import app.compose.extensions.getStringList
import app.picker.OptionItem
import app.util.getJsonArrayOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

/**
 * Picker option whose id and title are exposed only through the OptionItem getters.
 */
class ActivityCategory(jsonObject: JSONObject) : OptionItem {

    // see getId
    private val id = jsonObject.getStringOrNull(
        KEY_ID
    )

    // see getTitle
    private val title = jsonObject.getStringOrNull(
        KEY_TITLE
    )

    val subtitle = jsonObject.getStringOrThrow(
        KEY_SUBTITLE, ""
    )

    /**
     * Holds the array's plain strings, not parsed Room objects; empty when the key is absent.
     */
    val rooms = jsonObject
        .getJsonArrayOrNull(KEY_ROOMS)
        ?.getStringList()
        ?: emptyList()

    override fun getId(): String? {
        return id
    }

    override fun getTitle(): String? {
        return title
    }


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
