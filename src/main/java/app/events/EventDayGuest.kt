/*
 * Builds one guest's entry for an event day from a JSON object, deriving display and grouping
 * strings from an epoch-seconds date and parsing the nested freshman object; FACTORY exposes the
 * constructor as a JsonParser.
 */
package app.events

import app.compose.extensions.capitalizeFirst
import app.compose.extensions.convertObject
import app.compose.extensions.formatDateTimePattern
import app.compose.extensions.fromEpochSeconds
import app.json.JsonParser
import app.util.getBooleanOrThrow
import app.util.getJsonObjectOrThrow
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONObject

open class EventDayGuest(jsonObject: JSONObject) {
    /**
     * Random on every construction, so parsing the same JSON twice yields two different ids.
     */
    val id: String = UUID.randomUUID().toString()
    val eventDayId = jsonObject.getStringOrThrow("eventDayId", "")

    private val dateSeconds = jsonObject.getLongOrThrow("date")
    /**
     * Seconds scaled to milliseconds, e.g. 1700000000 becomes 1700000000000.
     */
    private val dateMillis = dateSeconds * 1000
    val date: OffsetDateTime = dateSeconds.fromEpochSeconds()
    val dayLabel = date
        .formatDateTimePattern("EEEE d MMMM")
        .capitalizeFirst()
    val freshman = jsonObject.getJsonObjectOrThrow("freshman").convertObject { Freshman(it) }

    val checkedIn = jsonObject.getBooleanOrThrow("isCheckedIn", false)
    private val canCheckIn = jsonObject.getBooleanOrThrow("canCheckIn", false)

    /**
     * Year-month-day key, so guests on the same calendar day share the same key.
     */
    val dateKey: String = date.formatDateTimePattern("yyyy-MM-dd")


    companion object {
        val FACTORY = EventDayGuestFactory()
    }

    class EventDayGuestFactory : JsonParser<EventDayGuest> {
        override fun parse(jsonObject: JSONObject): EventDayGuest {
            return EventDayGuest(jsonObject)
        }
    }

}
