package app.normezo

import app.compose.extensions.parseObject
import app.events.GuestHouse
import app.json.JsonParser
import app.util.getBooleanOrThrow
import app.util.getJsonObjectOrNull
import org.json.JSONObject

data class NormezoUserStatus(
    val isFreshman: Boolean,
    val isHouseMember: Boolean,
    val isHouseAdmin: Boolean,
    val isRegisteringForEventsEnabled: Boolean,
    val isCheckingInForEventsEnabled: Boolean,
    val isCheckingInForGuestHouseEnabled: Boolean,
    val house: GuestHouse?
)
{
    /** House admins review the registrations for their house's events. */
    val canViewRegistrations: Boolean
        get() = isHouseAdmin

    /** House admins show the check-in QR code of their house's events while check-in is on. */
    val canScanCheckIns: Boolean
        get() = isHouseAdmin && isCheckingInForEventsEnabled

    companion object : JsonParser<NormezoUserStatus> {
        /**
         * isFreshman is read without a fallback value, while the other flags pass false. The JSON
         * keys drop the "is" prefix of the property names.
         */
        override fun parse(jsonObject: JSONObject): NormezoUserStatus {
            // house stays null when no normezoHouse object is present.
            val normezoHouse = jsonObject.getJsonObjectOrNull("normezoHouse")
            // Arguments are positional and must follow the constructor order.
            return NormezoUserStatus(
                jsonObject.getBooleanOrThrow("isFreshman"),
                jsonObject.getBooleanOrThrow("isHouseMember", false),
                jsonObject.getBooleanOrThrow("isHouseAdmin", false),
                jsonObject.getBooleanOrThrow("registeringForEventsEnabled", false),
                jsonObject.getBooleanOrThrow("checkingInForEventsEnabled", false),
                jsonObject.getBooleanOrThrow("checkingInForGuestHouseEnabled", false),
                normezoHouse?.parseObject(GuestHouse.FACTORY),
            )
        }

    }
}
