/*
 * Holds four info texts for event check-in and the guest house, each split into a freshmen version
 * and a house-members version, read from JSON with an empty string as the fallback.
 */
package app.config

import app.util.getStringOrThrow
import org.json.JSONObject

/**
 * Unlike DatingConfig, this is a plain class, so two instances holding equal texts are still not
 * equal under ==.
 */
class HouseInfoTexts(
    val eventsCheckInFreshmenInfoText: String = "",
    val eventsCheckInHouseMembersInfoText: String = "",
    val guestHouseFreshmenInfoText: String = "",
    val guestHouseHouseMembersInfoText: String = ""
) {
    companion object {
        /**
         * The fallback "" given to each helper matches the constructor defaults, so both ways of
         * building an instance start from empty texts.
         */
        fun parse(jsonObject: JSONObject): HouseInfoTexts {
            val eventsCheckInFreshmenInfoText = jsonObject.getStringOrThrow("eventsCheckInFreshmenInfoText", "")
            val eventsCheckInHouseMembersInfoText = jsonObject.getStringOrThrow("eventsCheckInHouseMembersInfoText", "")

            val guestHouseFreshmenInfoText = jsonObject.getStringOrThrow("guestHouseFreshmenInfoText", "")
            val guestHouseHouseMembersInfoText = jsonObject.getStringOrThrow("guestHouseHouseMembersInfoText", "")

            return HouseInfoTexts(
                eventsCheckInFreshmenInfoText = eventsCheckInFreshmenInfoText,
                eventsCheckInHouseMembersInfoText = eventsCheckInHouseMembersInfoText,
                guestHouseFreshmenInfoText = guestHouseFreshmenInfoText,
                guestHouseHouseMembersInfoText = guestHouseHouseMembersInfoText
            )
        }
    }
}
