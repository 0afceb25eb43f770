/*
 * Builds a reaction entry from a JSON object, pairing the reacting member with the reaction kind
 * and a creation time read as epoch seconds; the companion's parse is the only construction path
 * in this code.
 */
package app.screens.likes

import app.ixvario.model.Member
import app.bulletin2.ReactionType
import app.compose.extensions.fromEpochSeconds
import app.util.JsonParser
import app.util.getJsonObjectOrThrow
import app.util.getLongOrThrow
import app.util.getStringOrNull
import app.util.getStringOrThrow
import java.time.OffsetDateTime
import org.json.JSONObject

class LikeItem(
    private val id: String,
    private val offsetDateTime: OffsetDateTime,
    val userSummary: Member,
    val type: ReactionType
) {
    companion object : JsonParser<LikeItem> {
        override fun parse(jsonObject: JSONObject): LikeItem {
            return LikeItem(
                id = jsonObject.getStringOrThrow(name = "id"),
                offsetDateTime = jsonObject.getLongOrThrow(name = "createdAt").fromEpochSeconds(),
                userSummary = Member(jsonObject.getJsonObjectOrThrow(name = "user")),
                type = ReactionType.findByWireName(jsonObject.getStringOrNull(name = "type")) ?: ReactionType.Like
            )
        }
    }
}
