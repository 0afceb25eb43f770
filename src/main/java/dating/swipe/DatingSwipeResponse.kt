/*
 * Turns one swipe reply from JSON into a match, the next profile, an ad and two status flags,
 * handing each nested object to its own parser.
 */
package dating.swipe

import app.drasalix.DatingSwipeMatch
import app.util.getBooleanOrThrow
import app.util.getJsonObjectOrNull
import dating.DatingProfile
import org.json.JSONObject
import app.json.JsonParser

data class DatingSwipeResponse(
    /** The match, or null if the response has none. */
    val match: DatingSwipeMatch?,
    /** The next profile, or null if the response has none. */
    val nextProfile: DatingProfile?,
    val ad: DatingAd?,
    val hasSeenAllProfiles: Boolean,
    val hasReachedDailyLimit: Boolean,
) {
    companion object : JsonParser<DatingSwipeResponse> {
        /**
         * Each nested object is parsed only when its key yields a non-null object, so an absent
         * one stays null; an exception from a nested parser propagates and fails the whole
         * response.
         */
        override fun parse(jsonObject: JSONObject): DatingSwipeResponse {
            val match = jsonObject.getJsonObjectOrNull("match")?.let { DatingSwipeMatch.parse(it) }
            val nextProfile = jsonObject.getJsonObjectOrNull("profile")?.let { DatingProfile.parse(it) }
            val ad = jsonObject.getJsonObjectOrNull("ad")?.let { DatingAd.parse(it) }
            val hasSeenAllProfiles = jsonObject.getBooleanOrThrow("hasSeenAllProfiles", false)
            val hasReachedDailyLimit = jsonObject.getBooleanOrThrow("hasReachedDailyLimit", false)
            return DatingSwipeResponse(match, nextProfile, ad, hasSeenAllProfiles, hasReachedDailyLimit)
        }
    }
}
