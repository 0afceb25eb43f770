/*
 * Models one calendar day from JSON: an epoch-second timestamp, an availability level and the
 * calendar items on that day. The companion parses a JSONObject into a day, and the enum maps each
 * level to a theme color for the day's dot.
 */
package braroren

import app.compose.extensions.fromEpochSeconds
import app.util.getJsonArrayOrNull
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import app.compose.extensions.mapJsonObjects
import app.calendar2.CalendarItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ui.theme.AppTheme
import org.json.JSONException
import org.json.JSONObject
import java.time.LocalDate
import app.json.JsonParser

data class BraroRenDay(
    val timestamp: Long,
    val availability: Availability,
    val events: List<CalendarItem>
) {

    enum class Availability(val value: String) {
        Available("available"),
        Busy("busy"),
        Occupied("occupied");

        @Composable
        fun dotColor(): Color = when (this) {
            Available -> AppTheme.colors.approve
            Busy -> AppTheme.colors.warning
            Occupied -> AppTheme.colors.error
        }
    }

    /**
     * Computed once at construction; OverviewPresenter uses this value as the map key for each
     * day.
     */
    val date: LocalDate = timestamp.fromEpochSeconds().toLocalDate()

    companion object : JsonParser<BraroRenDay> {

        override fun parse(jsonObject: JSONObject): BraroRenDay {
            val availabilityKey = jsonObject.getStringOrThrow("availability")
            // Availability must equal an enum value exactly, so "Busy" or an unlisted key throws
            // JSONException; when getJsonArrayOrNull returns null, events becomes an empty list
            // instead of failing.
            return BraroRenDay(
                timestamp = jsonObject.getLongOrThrow("timestamp"),
                availability = Availability.entries.firstOrNull { it.value == availabilityKey }
                    ?: throw JSONException("Unknown availability key: $availabilityKey"),
                events = jsonObject.getJsonArrayOrNull("events")?.mapJsonObjects(
                    convert = ::wrapEvent
                ) ?: emptyList()
            )
        }

        private fun wrapEvent(it: JSONObject) = CalendarItem(it)
    }
}
