/*
 * Parses one reservation entry from JSON into display-ready fields. It turns the date string into
 * a date-time, maps the status string onto an enum, and optionally parses a nested form through
 * ReservationForm's parser. Properties are initialized in declaration order during construction. A
 * bad date or an unknown status throws a JSONException that names the raw value, so no half-built
 * item escapes.
 */
package app.rooms

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import app.compose.extensions.parseObject
import app.compose.extensions.parseOffsetDateTime
import app.main.Icons
import app.util.getJsonObjectOrNull
import app.util.getOptionalString
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject

class RoomReservationItem(jsonObject: JSONObject) {

    val id = jsonObject.getStringOrThrow(
        KEY_ID
    )

    val activityTitle = jsonObject.getOptionalString(
        KEY_ACTIVITY_TITLE
    )

    val roomTitle = jsonObject.getStringOrThrow(
        KEY_ROOM_TITLE, ""
    )

    /**
     * The raw value is parsed with the pattern yyyy-MM-dd. If parseOffsetDateTime returns null,
     * construction fails with invalidDate.
     */
    val date = jsonObject
        .getStringOrThrow(KEY_DATE)
        .let { rawValue ->
            rawValue.parseOffsetDateTime("yyyy-MM-dd")
                ?: throw invalidDate(rawValue)
        }


    val displayTime = jsonObject.getStringOrThrow(
        KEY_DISPLAY_TIME, ""
    )

    /**
     * The server string is matched against each status's value. For example, "accepted" gives
     * APPROVED. A string that matches no value, or a case mismatch such as "Accepted", throws
     * invalidStatus instead of picking a default.
     */
    val status = jsonObject
        .getStringOrThrow(KEY_STATUS)
        .let { rawValue ->
            enumValues<ReservationStatus>()
                .find { it.value == rawValue }
                ?: throw invalidStatus(rawValue)
        }

    /**
     * The form stays null when the key is absent, so callers must handle reservations without a
     * form.
     */
    val form = jsonObject
        .getJsonObjectOrNull(KEY_FORM)
        ?.parseObject(ReservationForm.ReservationFormCreator)


    private fun invalidDate(rawValue: String) =
        JSONException("RoomReservationItem: invalid date: $rawValue")

    private fun invalidStatus(rawValue: String) =
        JSONException("RoomReservationItem: status not found: $rawValue")


    /**
     * Each constant holds the exact string the server sends: "open", "accepted" or "denied".
     */
    enum class ReservationStatus(val value: String) {
        PENDING("open"),
        APPROVED("accepted"),
        REJECTED("denied");

        // painterResource is composable, so this can only be called inside a composition. The when
        // covers every constant, so adding one means adding its icon.
        @Composable
        fun getIcon() =
            painterResource(
                when (this) {
                    PENDING ->
                        Icons.statusPending

                    APPROVED ->
                        Icons.statusApproved

                    REJECTED ->
                        Icons.statusRejected
                }
            )
    }

    private companion object {
        private const val KEY_ID =
            "id"

        private const val KEY_ACTIVITY_TITLE =
            "activityTitle"

        private const val KEY_ROOM_TITLE =
            "roomTitle"

        private const val KEY_DATE =
            "date"

        private const val KEY_DISPLAY_TIME =
            "displayTime"

        private const val KEY_STATUS =
            "status"

        private const val KEY_FORM =
            "form"
    }

}
