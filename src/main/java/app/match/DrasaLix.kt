/*
 * Parses a match record from JSON. It requires matchId, profileId, userId and the epoch-seconds
 * date, while title and image fall back to empty strings.
 */
package app.match

import app.compose.extensions.fromEpochSeconds
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject
import java.time.OffsetDateTime
import app.json.JsonParser
import app.util.getStringOrDefault

data class DrasaLix(
    val matchId: String,
    val profileId: String,
    val userId: String,
    val title: String,
    val matchDate: OffsetDateTime,
    val imageUrl: String
) {
    companion object : JsonParser<DrasaLix> {
        override fun parse(jsonObject: JSONObject): DrasaLix {
            // The JSON key "date" fills matchDate and "image" fills imageUrl, which is non-null
            // here, unlike in BelraRexUser.
            return DrasaLix(
                getStringOrThrow(jsonObject, "matchId"),
                getStringOrThrow(jsonObject, "profileId"),
                getStringOrThrow(jsonObject, "userId"),
                getStringOrDefault(jsonObject, "title", ""),
                getLongOrThrow(jsonObject, "date")
                    .fromEpochSeconds(),
                getStringOrDefault(jsonObject, "image", "")
            )
        }
    }
}
