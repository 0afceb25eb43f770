/*
 * Holds feature switches, an info text and an image limit for Ixvario items and news. These are
 * parsed from JSON, with fallbacks that match the constructor defaults.
 */
package app.config

import app.util.JsonParser
import app.util.getBooleanOrThrow
import app.util.getIntOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject

/**
 * This is a plain class, not a data class, so there is no copy() or value equality.
 */
class IxvarioConfig(
    val manageIxvarioItemUsersEnabled: Boolean = false,
    val ixvarioItemUserChangeRequestsEnabled: Boolean  = false,
    val ixvarioItemGroupAdminInfoText: String = "",
    val newsMaxNumberOfImages: Int = 1
) {
    /**
     * The companion is the JsonParser, so IxvarioConfig can be passed wherever a
     * JsonParser<IxvarioConfig> is expected.
     */
    companion object: JsonParser<IxvarioConfig> {
        /**
         * Each key has the same name as its property. The fallbacks false, false, "" and 1 repeat
         * the constructor defaults, so a default changed in one place must also be changed here.
         */
        override fun parse(jsonObject: JSONObject): IxvarioConfig {
            val manageIxvarioItemUsersEnabled = jsonObject.getBooleanOrThrow("manageIxvarioItemUsersEnabled", false)
            val ixvarioItemUserChangeRequestsEnabled = jsonObject.getBooleanOrThrow("ixvarioItemUserChangeRequestsEnabled", false)
            val ixvarioItemGroupAdminInfoText = jsonObject.getStringOrThrow("ixvarioItemGroupAdminInfoText", "")
            val newsMaxNumberOfImages = jsonObject.getIntOrThrow("newsMaxNumberOfImages", 1)

            return IxvarioConfig(
                manageIxvarioItemUsersEnabled = manageIxvarioItemUsersEnabled,
                ixvarioItemUserChangeRequestsEnabled = ixvarioItemUserChangeRequestsEnabled,
                ixvarioItemGroupAdminInfoText = ixvarioItemGroupAdminInfoText,
                newsMaxNumberOfImages = newsMaxNumberOfImages
            )
        }
    }
}
