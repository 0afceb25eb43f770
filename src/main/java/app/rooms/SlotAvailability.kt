/*
 * Parses one time slot from JSON: a timestamp plus an availability value mapped onto a small enum.
 */
package app.rooms

import app.util.getLongOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject

class SlotAvailability(jsonObject: JSONObject) {

    val timestamp =
        jsonObject.getLongOrThrow(KEY_TIMESTAMP)

    /**
     * A missing key gives the fallback "null", which matches no constant. So a missing or unknown
     * value becomes OCCUPIED, not AVAILABLE.
     */
    val availability =
        enumValues<Availability>()
            .find {
                it.value == jsonObject.getStringOrThrow(KEY_AVAILABILITY, "null")
            }
            ?: Availability.OCCUPIED


    enum class Availability(val value: String) {
        AVAILABLE("available"),
        BUSY("busy"),
        OCCUPIED("occupied")
    }

    private companion object {
        private const val KEY_TIMESTAMP =
            "timestamp"

        private const val KEY_AVAILABILITY =
            "availability"
    }

}
