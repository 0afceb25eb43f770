/*
 * Carries the per-type reaction totals of a bulletin, parsed from JSON with every count falling
 * back to 0.
 */
package app.bulletin2

import app.json.JsonParser
import app.util.getIntOrThrow
import org.json.JSONObject

data class ReactionCounts(
    val like: Int = 0,
    val great: Int = 0,
    val compassion: Int = 0,
    val interesting: Int = 0,
    val funny: Int = 0
) {
    /**
     * Maps each reaction type to its field, for example Funny to funny.
     */
    fun getCount(type: ReactionType): Int = when (type) {
        ReactionType.Like -> like
        ReactionType.Great -> great
        ReactionType.Compassion -> compassion
        ReactionType.Interesting -> interesting
        ReactionType.Funny -> funny
    }

    companion object : JsonParser<ReactionCounts> {
        override fun parse(jsonObject: JSONObject): ReactionCounts = ReactionCounts(
            like = jsonObject.getIntOrThrow("like", 0),
            great = jsonObject.getIntOrThrow("great", 0),
            compassion = jsonObject.getIntOrThrow("compassion", 0),
            interesting = jsonObject.getIntOrThrow("interesting", 0),
            funny = jsonObject.getIntOrThrow("funny", 0),
        )
    }
}
