/*
 * Holds an ad image with its pixel size and a target url, built from JSON by the companion parser.
 */
package dating.swipe

import app.util.getDoubleOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject
import app.json.JsonParser
import app.util.getStringOrDefault

data class DatingAd(
    private val id: String,
    val imageUrl: String,
    private val imageWidth: Float,
    private val imageHeight: Float,
    val url: String,
) {

    /**
     * Computed once at construction by Float division: 1080 by 1350 gives 0.8; a zero height
     * yields Infinity or NaN, not an exception.
     */
    @get:JvmName("getAspectRatio")
    val aspectRatio = imageWidth / imageHeight

    companion object : JsonParser<DatingAd> {
        override fun parse(jsonObject: JSONObject) = DatingAd(
            id = jsonObject.getStringOrThrow("id"),
            imageUrl = jsonObject.getStringOrThrow("image"),
            imageWidth = jsonObject.getDoubleOrThrow("imageWidth").toFloat(),
            imageHeight = jsonObject.getDoubleOrThrow("imageHeight").toFloat(),
            url = jsonObject.getStringOrDefault("url", ""),
        )
    }
}
