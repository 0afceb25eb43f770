/*
 * Turns one JSON object into an immutable dating profile and derives from it the list of image
 * URLs to show. The companion object is the JsonParser for this type. It reads the scalar fields
 * directly and hands nested gender objects and media arrays to the DatingGender and DatingMedia
 * parsers.
 */
package dating

import app.compose.extensions.parseJsonArray
import app.json.JsonParser
import app.util.getBooleanOrThrow
import app.util.getJsonArrayOrNull
import app.util.getJsonObjectOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

data class DatingProfile(
    val id: String,
    val name: String,
    val age: String,
    val subtitle: String,
    val imageUrl: String,
    val description: String,
    val identifiesAs: DatingGender?,
    val genderPreferences: List<DatingGender>,
    val media: List<DatingMedia>,
    val isPaused: Boolean,
    val isPublished: Boolean,
    val isRegistered: Boolean,
) {

    /**
     * Computed again on each access. The profile picture comes first, then the media URLs in their
     * list order, and empty strings are dropped. For example, an empty imageUrl with two media
     * items gives just those two media URLs.
     */
    val allImageUrls: List<String>
        get() {
            val profilePic = this.imageUrl
            val mediaPics = this.media.map { it.url }
            return (listOf(profilePic) + mediaPics).filter { it.isNotEmpty() }
        }

    companion object : JsonParser<DatingProfile> {

        override fun parse(jsonObject: JSONObject): DatingProfile {
            // A missing identifiesAs becomes null, and missing genderPreferences or media arrays
            // become empty lists. Each string field is read with "" as the second argument.
            // isPublished is the only boolean read without a fallback value.
            return DatingProfile(
                jsonObject.getStringOrThrow("id", ""),
                jsonObject.getStringOrThrow("name", ""),
                jsonObject.getStringOrThrow("age", ""),
                jsonObject.getStringOrThrow("subtitle", ""),
                jsonObject.getStringOrThrow("image", ""),
                jsonObject.getStringOrThrow("description", ""),
                identifiesAs = jsonObject.getJsonObjectOrNull("identifiesAs")?.let(DatingGender::parse),
                genderPreferences = jsonObject.getJsonArrayOrNull("genderPreferences")?.parseJsonArray(DatingGender)
                    ?: emptyList(),
                media = jsonObject.getJsonArrayOrNull("media")?.parseJsonArray(DatingMedia)
                    ?: emptyList(),
                isPaused = jsonObject.getBooleanOrThrow("isPaused", false),
                isPublished = jsonObject.getBooleanOrThrow("isPublished"),
                isRegistered = jsonObject.getBooleanOrThrow("isRegistered", default = false),
            )
        }
    }
}
