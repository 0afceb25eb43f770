/*
 * Builds a news entry from a JSON object and exposes it through LikeCommentItem and OptionItem.
 * Content fields are read once at construction, while the like count, comment count and liked flag
 * are mutable so they can change after parsing. Media comes from a "media" array parsed by
 * NewsMedia, or otherwise from a single "imageUrl". The image getters filter that list again on
 * each access.
 */
package news

import app.compose.extensions.fromEpochSeconds
import app.compose.extensions.parseJsonArray
import app.core.LikeCommentItem
import app.picker.OptionItem
import app.util.getBooleanOrThrow
import app.util.getIntOrThrow
import app.util.getJsonArrayOrNull
import app.util.getLongOrThrow
import app.util.getStringOrNull
import app.util.getStringOrThrow
import java.time.OffsetDateTime
import org.json.JSONObject

class NewsItem(jsonObject: JSONObject) : LikeCommentItem, OptionItem {

    override val id: String       = jsonObject.getStringOrThrow("id")
    override val title: String    = jsonObject.getStringOrThrow("title")

    private val date: Long            = jsonObject.getLongOrThrow("date")
    private val dateTime: OffsetDateTime = date.fromEpochSeconds()
    val text: String          = jsonObject.getStringOrThrow("text", "")
    val displayDate: String   = jsonObject.getStringOrThrow("displayDate", "")
    val youtubeCode: String?  = jsonObject.getStringOrNull("youtubeCode")
    /**
     * If a "media" array is present it is used even when empty and "imageUrl" is ignored; with no
     * array and "imageUrl" = "a.jpg" the list is one Image entry; with neither it is empty.
     */
    val media: List<NewsMedia> = (jsonObject.getJsonArrayOrNull("media")?.parseJsonArray(NewsMedia)
        ?: listOfNotNull(jsonObject.getStringOrNull("imageUrl")?.let { NewsMedia(NewsMedia.MediaType.Image, it) }))

    var likeCount = jsonObject.getIntOrThrow("likeCount", 0)
    var commentCount = jsonObject.getIntOrThrow("commentCount", 0)
    var liked = jsonObject.getBooleanOrThrow("liked", false)
    /**
     * Reads the mutable liked field on each access, so later changes to liked show here.
     */
    override val isLiked: Boolean get() = liked

    override val commentsUrl get() = "news/$id/comments"
    override val likesUrl get() = "news/$id/likes"

    val hasYoutube: Boolean get() = youtubeCode?.isNotEmpty() == true

    /**
     * Null when no media entry is of type Image.
     */
    val imageUrl: String?   get() = images.firstOrNull()?.url

    val images: List<NewsMedia> get() = media.filter { it.type == NewsMedia.MediaType.Image }
}
