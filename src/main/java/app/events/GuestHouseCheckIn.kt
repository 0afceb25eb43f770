/*
 * Pairs an event day with a guest house and the guest's check-in state, parsed from JSON with the
 * house nested under the house key. The date-derived key and label are computed once at
 * construction, in the same way as EventDayGuest.
 */
package app.events

import app.compose.extensions.capitalizeFirst
import app.compose.extensions.formatDateTimePattern
import app.compose.extensions.fromEpochSeconds
import app.json.JsonParser
import app.util.getBooleanOrThrow
import app.util.getJsonObjectOrThrow
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * The generated equals compares house by reference, since GuestHouse does not override equals.
 */
data class GuestHouseCheckIn(
    val id: String,
    val eventDayId: String,
    val date: OffsetDateTime,
    val house: GuestHouse,
    val checkedIn: Boolean,
    val canCheckIn: Boolean,
) {
    /**
     * Uses the same year-month-day format as EventDayGuest, so check-ins and guests on one day
     * share a key.
     */
    val dateKey: String = date.formatDateTimePattern("yyyy-MM-dd")
    val dayLabel: String = date
        .formatDateTimePattern("EEEE d MMMM")
        .capitalizeFirst()

    override fun toString(): String {
        return "NormezoGuestHouseCheckIn(id=$id, eventDayId=$eventDayId, date=$date, house=$house, isCheckedIn=$checkedIn, canCheckIn=$canCheckIn)"
    }


    companion object {
        val FACTORY = GuestHouseCheckInFactory()
    }

    class GuestHouseCheckInFactory : JsonParser<GuestHouseCheckIn> {
        override fun parse(jsonObject: JSONObject): GuestHouseCheckIn {
            val eventDayId = jsonObject.getStringOrThrow("eventDayId")
            // Parsed first because the composite id needs house.id.
            val house = GuestHouse.FACTORY.parse(jsonObject.getJsonObjectOrThrow("house"))
            return GuestHouseCheckIn(
                id = "($eventDayId)-(${house.id})",
                eventDayId = eventDayId,
                date = jsonObject.getLongOrThrow("date").fromEpochSeconds(),
                house = house,
                checkedIn = jsonObject.getBooleanOrThrow("isCheckedIn", false),
                canCheckIn = jsonObject.getBooleanOrThrow("canCheckIn", false),
            )
        }
    }

}
