/*
 * Builds a swipe match from a JSON object that holds two optional profiles, "me" and "other". The
 * companion object is the JsonParser, so the type itself can be passed wherever a parser is
 * expected.
 */
package app.drasalix

import app.util.JsonParser
import app.util.getJsonObjectOrNull
import dating.DatingProfile
import org.json.JSONObject

data class DatingSwipeMatch(
    val me: DatingProfile?,
    val other: DatingProfile?,
) {
    companion object : JsonParser<DatingSwipeMatch> {
        override fun parse(jsonObject: JSONObject): DatingSwipeMatch {
            // When getJsonObjectOrNull yields null for a key, DatingProfile.parse is skipped and
            // that side of the match stays null instead of failing.
            return DatingSwipeMatch(
                me = jsonObject.getJsonObjectOrNull("me")?.let { DatingProfile.parse(it) },
                other = jsonObject.getJsonObjectOrNull("other")?.let { DatingProfile.parse(it) },
            )
        }
    }
}
