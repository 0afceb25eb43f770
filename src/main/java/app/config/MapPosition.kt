/*
 * Holds a map's starting centre and zoom level, parsed from JSON, with a fixed fallback position.
 */
package app.config

import app.util.getDoubleOrThrow
import org.json.JSONObject

class MapPosition(
    val latitude: Double = 52.27905416821369,
    val longitude: Double = 5.1709311081008025,
    val zoomLevel: Double = 6.0
) {
    companion object {
        fun parse(jsonObject: JSONObject): MapPosition {
            // These fallbacks repeat the constructor defaults literally, so a missing key and
            // MapPosition() agree only as long as both places are changed together.
            val latitude = jsonObject.getDoubleOrThrow("latitude", 52.27905416821369)
            val longitude = jsonObject.getDoubleOrThrow("longitude", 5.1709311081008025)
            val zoomLevel = jsonObject.getDoubleOrThrow("zoomLevel", 6.0)

            return MapPosition(
                latitude = latitude,
                longitude = longitude,
                zoomLevel = zoomLevel
            )
        }
    }
}
