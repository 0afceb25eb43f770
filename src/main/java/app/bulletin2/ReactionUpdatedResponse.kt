/*
 * Parses the reply to a reaction update into fresh totals and the current reaction.
 */
package app.bulletin2

import app.json.JsonParser
import app.compose.extensions.parseObject
import app.util.getJsonObjectOrNull
import app.util.getStringOrNull
import org.json.JSONObject

data class ReactionUpdatedResponse(
    val reactionCounts: ReactionCounts,
    val reaction: ReactionType?
) {
    companion object : JsonParser<ReactionUpdatedResponse> {
        /**
         * A missing reactionCounts object gives all zeros, and an absent or unknown reaction gives
         * null.
         */
        override fun parse(jsonObject: JSONObject): ReactionUpdatedResponse =
            ReactionUpdatedResponse(
                reactionCounts = jsonObject.getJsonObjectOrNull("reactionCounts")?.parseObject(ReactionCounts) ?: ReactionCounts(),
                reaction = ReactionType.findByWireName(jsonObject.getStringOrNull("reaction")),
            )
    }
}
