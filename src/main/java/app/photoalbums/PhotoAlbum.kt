/*
 * Turns one album JSON object into read-only fields: id is read without a fallback, the other
 * scalars with one, and the three media links may be null.
 */
package app.photoalbums

import app.compose.extensions.fromEpochSeconds
import org.json.JSONObject
import app.util.getBooleanOrThrow
import app.util.getLongOrThrow
import app.util.getStringOrNull
import app.util.getStringOrThrow

class PhotoAlbum(jsonObject: JSONObject) {
    val id = jsonObject.getStringOrThrow("id")
    val title = jsonObject.getStringOrThrow("title", "")
    private val date = jsonObject.getLongOrThrow("date", -1L)
    val displayDate = jsonObject.getStringOrThrow("displayDate", "")
    /**
     * Needs date declared above it, since Kotlin runs property initializers in declaration order.
     */
    private val dateTime = date.fromEpochSeconds()
    val imageUrl = jsonObject.getStringOrNull("imageUrl")
    val youtubeCode = jsonObject.getStringOrNull("youtubeCode")
    val thumbnailUrl = jsonObject.getStringOrNull("thumbnailUrl")
    val canShare = jsonObject.getBooleanOrThrow("canShare", false)
    val canOrderPhotos = jsonObject.getBooleanOrThrow("canOrderPhotos", false)
}
