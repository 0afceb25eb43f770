/*
 * Maps one JSON object into a comment's id, text, creation time, author and delete permission,
 * reading every field once when the comment is constructed.
 */
package comments

import app.ixvario.model.Member
import app.compose.extensions.fromEpochSeconds
import app.util.getBooleanOrThrow
import app.util.getJsonObjectOrThrow
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * Comment item within a comment section.
 */
class Comment(jsonObject: JSONObject) {
    val id = jsonObject.getStringOrThrow("id")

    val comment = jsonObject.getStringOrThrow("comment")

    private val createdAtMillis = jsonObject.getLongOrThrow("createdAt")

    /**
     * Derived from the raw long once at construction, and only this converted value is exposed.
     */
    val createdAt: OffsetDateTime = createdAtMillis.fromEpochSeconds()

    val user = Member(jsonObject.getJsonObjectOrThrow("user"))

    val canDelete = jsonObject.getBooleanOrThrow("canDelete", false)
}
