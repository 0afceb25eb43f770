/*
 * Parses a poll with its options, total vote count and whether the current user has voted. Each
 * option carries a percentage and a selected flag, and these fall back to 0.0 and false when
 * missing.
 */
package app.ixvario.model

import app.compose.extensions.mapJsonObjects
import app.util.getBooleanOrThrow
import app.util.getDoubleOrThrow
import app.util.getIntOrThrow
import app.util.getJsonArrayOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject

class Poll(jsonObject: JSONObject) {
    val id = jsonObject.getStringOrThrow("id")
    val title = jsonObject.getStringOrThrow("title", "")
    /**
     * The options array is required, and each of its objects becomes a PollOption in array order.
     */
    val options = jsonObject.getJsonArrayOrThrow("options").mapJsonObjects {
        PollOption(it)
    }
    val totalVoteCount = jsonObject.getIntOrThrow("totalVoteCount")
    /**
     * Read from the "voted" key; the poll-level flag has no fallback, unlike PollOption's
     * "selected".
     */
    val isVoted: Boolean = jsonObject.getBooleanOrThrow("voted")

    class PollOption(jsonObject: JSONObject) {
        val id: String = jsonObject.getStringOrThrow("id")
        val title: String = jsonObject.getStringOrThrow("title", "")
        // A missing percentage becomes 0.0 rather than failing the option.
        val percentage: Double = jsonObject.getDoubleOrThrow("percentage", 0.0)
        val isSelected: Boolean = jsonObject.getBooleanOrThrow("selected", false)
    }
}
