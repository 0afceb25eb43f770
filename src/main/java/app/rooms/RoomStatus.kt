/*
 * Parses one room's live status from JSON into display fields. It maps the status string onto a
 * Level and keeps an optional status text. Most text fields fall back to an empty string. The id
 * and timestamp are read with no fallback.
 */
package app.rooms

import app.compose.extensions.nullIfEmpty
import app.util.getOptionalString
import app.util.getLongOrThrow
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

class RoomStatus(jsonObject: JSONObject) {

    val id = jsonObject.getStringOrThrow(
        KEY_ID
    )

    val roomId =
        jsonObject.getStringOrThrow(KEY_ROOM_ID, "")

    val roomTitle =
        jsonObject.getStringOrThrow(KEY_ROOM_TITLE, "")

    /**
     * The timestamp is read as a Long with no fallback, unlike the text fields around it.
     */
    val timestamp =
        jsonObject.getLongOrThrow(KEY_TIMESTAMP)

    val time =
        jsonObject.getStringOrThrow(KEY_TIME, "")

    /**
     * The status string is read inside the lambda, so it may be read once per constant tested. A
     * missing key gives the fallback "null", which matches no value; that case and any unknown
     * string resolve to OCCUPIED.
     */
    val level =
        enumValues<Level>()
            .find {
                it.value == jsonObject.getStringOrThrow(KEY_STATUS, "null")
            }
            ?: Level.OCCUPIED

    /**
     * After nullIfEmpty, an empty statusText is treated the same as a missing one, so callers only
     * check for null.
     */
    val statusText =
        jsonObject
            .getStringOrNull(
                KEY_STATUS_TEXT
            )
            ?.nullIfEmpty()


    enum class Level(val value: String) {
        AVAILABLE("available"),
        OCCUPIED("occupied"),
        UNAVAILABLE("unavailable")
    }

    private companion object {
        private const val KEY_ID =
            "id"

        private const val KEY_ROOM_ID =
            "roomId"

        private const val KEY_ROOM_TITLE =
            "roomTitle"

        private const val KEY_TIMESTAMP =
            "timestamp"

        private const val KEY_TIME =
            "time"

        private const val KEY_STATUS =
            "status"

        private const val KEY_STATUS_TEXT =
            "statusText"
    }

}
