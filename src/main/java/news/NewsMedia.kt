/*
 * Holds one news attachment as a media type and a URL, parsed from JSON through the companion
 * JsonParser. Only the string "image" maps to a type.
 */
package news

import app.util.getStringOrThrow
import json.JsonParser
import org.json.JSONException
import org.json.JSONObject

data class NewsMedia(
    val type: MediaType,
    val url: String,
) {
    enum class MediaType {
        Image;

        companion object {
            fun fromValue(value: String?): MediaType? =
                when(value) {
                    "image"     -> Image
                    else        -> null
                }
        }
    }

    companion object : JsonParser<NewsMedia> {
        override fun parse(jsonObject: JSONObject): NewsMedia {
            val typeStr = jsonObject.getStringOrThrow("type")
            // An unknown or null type throws JSONException instead of producing an entry.
            val type = NewsMedia.MediaType.fromValue(typeStr) ?: throw JSONException("Unknown news media type")
            val url = jsonObject.getStringOrThrow("url")
            return NewsMedia(type, url)
        }
    }

}
