/*
 * Holds the order summary's instruction text, base price and per-item price. The companion
 * implements JsonParser, so it can be passed as a parse function reference. It reads all three
 * fields through the OrThrow helpers.
 */
package photoalbum.summary

import app.json.JsonParser
import app.util.getDoubleOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject

data class PhotoAlbumOrderSummaryConfig(val instructionText: String, val basePrice: Double, val pricePerItem: Double) {
    companion object ConfigJsonFactory : JsonParser<PhotoAlbumOrderSummaryConfig> {
        override fun parse(jsonObject: JSONObject): PhotoAlbumOrderSummaryConfig {
            return PhotoAlbumOrderSummaryConfig(
                jsonObject.getStringOrThrow("instructionText"),
                jsonObject.getDoubleOrThrow("basePrice"),
                jsonObject.getDoubleOrThrow("pricePerItem")
            )
        }
    }

}
