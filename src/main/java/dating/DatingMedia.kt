/*
 * Builds a sized media item from JSON and derives its aspect ratio once, at construction. Only the
 * "image" type is accepted, and any other type raises a JSONException naming it. Equality and
 * hashing cover url, width and height.
 */
package dating

import app.util.JsonParser
import app.util.getDoubleOrThrow
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject

class DatingMedia(val url: String, val width: Float, val height: Float) {
    companion object : JsonParser<DatingMedia> {
        override fun parse(jsonObject: JSONObject): DatingMedia {
            // The type is read first, so an unknown type fails before any url or size lookup.
            return when (val type = jsonObject.getStringOrThrow("type")) {
                "image" -> {
                    DatingMedia(
                        jsonObject.getStringOrThrow("url"),
                        jsonObject.getDoubleOrThrow("width").toFloat(),
                        jsonObject.getDoubleOrThrow("height").toFloat()
                    )
                }
                else -> {
                    throw JSONException("Unknown dating media type: $type")
                }
            }
        }
    }

    /**
     * Width over height, e.g. 1920 by 1080 gives about 1.78; a zero height yields Infinity or NaN,
     * not an exception.
     */
    val aspectRatio = width / height

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DatingMedia) return false

        if (url != other.url) return false
        // Float compareTo treats NaN as equal to itself and separates 0.0 from -0.0, matching
        // Float.hashCode.
        if (width.compareTo(other.width) != 0) return false
        if (height.compareTo(other.height) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + width.hashCode()
        result = 31 * result + height.hashCode()
        return result
    }

    override fun toString(): String {
        return "DatingMedia(url=$url, width=$width, height=$height)"
    }
}
