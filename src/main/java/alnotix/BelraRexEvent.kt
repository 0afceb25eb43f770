/*
 * Turns one event JSON object into display-ready fields when the object is constructed. Start and
 * end epoch-second timestamps are converted once and then formatted into a date label, a combined
 * day-and-time string, and a yyyy-MM-dd date. The permission flags, the day and time-block ids and
 * the times fall back to the defaults passed here when absent. A nested house object is parsed
 * through BelraRexHouse's companion parser. The registration status maps the API string onto
 * RegistrationStatus and is left null when nothing matches.
 */
package alnotix

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import app.compose.extensions.capitalizeFirst
import app.compose.extensions.formatDateTimePattern
import app.compose.extensions.fromEpochSeconds
import app.compose.extensions.parseObject
import app.main.Icons
import app.util.JsonParser
import app.util.getBooleanOrThrow
import app.util.getJsonObjectOrNull
import app.util.getLongOrThrow
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject
import java.time.OffsetDateTime

open class BelraRexEvent(
    jsonObject: JSONObject
) {

    val id = jsonObject.getStringOrThrow("id")
    val title = jsonObject.getStringOrThrow("title")
    val subtitle = jsonObject.getStringOrThrow("subtitle", "")
    val location = jsonObject.getStringOrThrow("location", "")
    val description = jsonObject.getStringOrThrow("description", "")
    val imageUrl: String? = jsonObject.getStringOrNull("imageUrl")
    /**
     * The value is read as seconds since the epoch, not milliseconds, before being formatted
     * below.
     */
    private val startTimestamp: OffsetDateTime = jsonObject.getLongOrThrow("startTimestamp").fromEpochSeconds()
    val startDateLabel = startTimestamp.formatDateTimePattern(
        pattern = "EEEE d MMMM"
    ).capitalizeFirst()
    private val endTimestamp: OffsetDateTime = jsonObject.getLongOrThrow("endTimestamp").fromEpochSeconds()
    /**
     * Builds "<weekday day month> HH:mm - HH:mm" from the start day plus start and end clock
     * times; the end date itself is never shown.
     */
    private val displayTime = startTimestamp.formatDateTimePattern(
        pattern = "EEEE d MMMM"
    ).capitalizeFirst() + " " + startTimestamp.formatDateTimePattern(
        pattern = "HH:mm"
    ) + " - " + endTimestamp.formatDateTimePattern(
        pattern = "HH:mm"
    )
    /**
     * Absent data falls back to true, so an event is shown as full unless the server says
     * otherwise.
     */
    val isFull = jsonObject.getBooleanOrThrow("isFull", true)
    val house: BelraRexHouse? = jsonObject.getJsonObjectOrNull("house")?.parseObject(BelraRexHouse)
    /**
     * The fallback "null" matches no apiType, so a missing or unrecognised status leaves this
     * property null rather than failing.
     */
    val registrationStatus = jsonObject.getStringOrThrow("registerStatus", "null").let { apiType ->
        RegistrationStatus.entries.find {
            it.apiType == apiType
        }
    }
    val canRegister = jsonObject.getBooleanOrThrow("canRegister", false)
    val canUnregister = jsonObject.getBooleanOrThrow("canUnregister", false)
    val canEdit = jsonObject.getBooleanOrThrow("canEdit", false)
    val dayId = jsonObject.getStringOrThrow("dayId", "")
    val timeBlockId = jsonObject.getStringOrThrow("timeBlockId", "")
    val startTime = jsonObject.getStringOrThrow("startTime", "")
    val endTime = jsonObject.getStringOrThrow("endTime", "")
    val date = startTimestamp.formatDateTimePattern(
        pattern = "yyyy-MM-dd"
    )
    // Display time followed by the location, when one is set
    val fullDisplayTime = displayTime + if(location.isNotEmpty()) {
        "  •  " + location
    } else {
        ""
    }

    companion object : JsonParser<BelraRexEvent> {
        override fun parse(jsonObject: JSONObject): BelraRexEvent = BelraRexEvent(jsonObject)
    }

    enum class RegistrationStatus(
        val apiType: String
    ) {
        /**
         * The apiType strings differ from the entry names; for example "open" maps to Pending and
         * "accepted" maps to Approved.
         */
        Pending("open"),
        Approved("accepted"),
        Rejected("rejected");

        @Composable
        fun getIcon() = painterResource(when(this) {
            Pending -> Icons.pending
            Approved -> Icons.approved
            Rejected -> Icons.rejected
        })
    }

}
