/*
 * Models a selectable room option. There are two ways to build one: from a JSON object with id,
 * texts and image URLs, or directly from an id and a title. The second way serves the synthetic
 * "any room" entry made by createDefault. Every field is assigned once in either constructor.
 */
package app.rooms

import android.content.Context
import app.compose.extensions.getStringList
import app.main.StringIds
import app.picker.OptionItem
import app.util.getJsonArrayOrNull
import app.util.getOptionalString
import app.util.getStringOrThrow
import app.util.getStringResource
import org.json.JSONObject

class Room : OptionItem {

    override val id: String

    override val title: String

    val subtitle: String
    val description: String

    val imageUrls: List<String>

    /**
     * This is null when the room has no images, so callers must handle a room without a picture.
     */
    val firstImageUrl: String?
        get() = imageUrls.firstOrNull()


    /**
     * Only the id has no fallback. The text fields become empty strings, and a missing image array
     * becomes an empty list.
     */
    constructor(jsonObject: JSONObject) {
        id = jsonObject.getStringOrThrow(KEY_ID)
        title = jsonObject.getStringOrThrow(KEY_TITLE, "")
        subtitle = jsonObject.getStringOrThrow(KEY_SUBTITLE, "")
        description = jsonObject.getStringOrThrow(KEY_DESCRIPTION, "")
        imageUrls = jsonObject
            .getJsonArrayOrNull(KEY_IMAGE_URLS)
            ?.getStringList()
            ?: emptyList()
    }

    /**
     * This builds a room with no subtitle, description or images, for entries that do not come
     * from JSON.
     */
    constructor(id: String, title: String) {
        this.id = id
        this.title = title
        subtitle = ""
        description = ""
        imageUrls = emptyList()
    }


    companion object RoomCompanion {
        /**
         * This id marks the synthetic entry that stands for any room rather than a real one.
         */
        private const val ANY_VALUE = "any"

        private const val KEY_ID =
            "id"

        private const val KEY_TITLE =
            "title"

        private const val KEY_SUBTITLE =
            "subtitle"

        private const val KEY_DESCRIPTION =
            "description"

        private const val KEY_IMAGE_URLS =
            "imageUrls"

        /**
         * Exposes the marker id so callers can tell the default entry apart from rooms parsed from
         * JSON.
         */
        fun getAnyValue(): String {
            return ANY_VALUE
        }

        /**
         * Builds the "any room" option with the marker id and a localized title, so it needs a
         * Context to resolve the string resource.
         */
        fun createDefault(context: Context) =
            Room(
                id = getAnyValue(),
                title = getStringResource(context, StringIds.anyRoom)
            )
    }

}
