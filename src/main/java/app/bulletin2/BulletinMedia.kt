/*
 * Parses one bulletin media entry from JSON into its type and URL. A type that fromValue does not
 * recognise makes parse throw JSONException.
 */
package app.bulletin2

import app.json.JsonParser
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject

data class BulletinMedia(val type: BulletinMediaType, val url: String) {
    companion object : JsonParser<BulletinMedia> {
        override fun parse(jsonObject: JSONObject): BulletinMedia {
            return BulletinMedia(
                type = BulletinMediaType.fromValue(jsonObject.getStringOrThrow("type"))
                        ?: throw JSONException("Unknown bulletin media type: ${jsonObject.getStringOrThrow("type")}"),
                url = jsonObject.getStringOrThrow("url")
            )
        }
    }

    enum class BulletinMediaType {
        Image;

        companion object {
            /**
             * Case-sensitive: only "image" maps, and null or anything else returns null.
             */
            fun fromValue(s: String?): BulletinMediaType? = when (s) {
                "image" -> Image
                else -> null
            }
        }
    }
}
