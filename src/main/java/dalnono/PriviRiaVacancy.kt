/*
 * Parses a vacancy from a JSON object into an immutable record, reading its text, permission
 * flags, optional image, category, author and chat id. The epoch-seconds timestamp becomes an
 * OffsetDateTime and is also formatted into a combined subtitle line. Nested category and author
 * objects are parsed only when present, using PriviRiaVacancyCategory's parser and the UserProfile
 * constructor.
 */
package dalnono

import app.ixvario.model.UserProfile
import app.compose.extensions.convertObjectOrNull
import app.compose.extensions.formatDateTimePattern
import app.compose.extensions.fromEpochSeconds
import app.compose.extensions.parseObjectOrNull
import app.util.getBooleanOrThrow
import app.util.getJsonObjectOrNull
import app.util.getLongOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject
import parsing.JsonParser
import java.time.OffsetDateTime

data class PriviRiaVacancy(
    val id: String,
    val dateTime: OffsetDateTime?,
    val title: String,
    val subtitle: String,
    val subtitleWithDate: String,
    val description: String,
    val imageUrl: String?,
    val category: PriviRiaVacancyCategory?,
    val author: UserProfile?,
    val canEdit: Boolean,
    val canDelete: Boolean,
    val canViewApplicants: Boolean,
    val canRespond: Boolean,
    val hasResponded: Boolean,
    val hasUnreadMessages: Boolean,
    val chatId: String?
) {

    companion object Parser: JsonParser<PriviRiaVacancy> {

        override fun parse(jsonObject: JSONObject): PriviRiaVacancy {
            val subtitle = jsonObject.getStringOrThrow("subtitle", "")
            val timestamp = jsonObject.getLongOrNull("timestamp")
            // With no timestamp, both dateTime and the formatted date are absent, and the date
            // falls back to an empty string.
            val dateTime = timestamp?.fromEpochSeconds()
            val date = dateTime?.formatDateTimePattern("d MMM yyyy") ?: ""

            return PriviRiaVacancy(
                id = jsonObject.getStringOrThrow("id"),
                dateTime = dateTime,
                title = jsonObject.getStringOrThrow("title", ""),
                subtitle = subtitle,
                subtitleWithDate = listOf(subtitle, date).filter { it.isNotEmpty() }.joinToString(separator = "  •  "),
                description = jsonObject.getStringOrThrow("description", ""),
                imageUrl = jsonObject.getStringOrNull("imageUrl"),
                category = jsonObject.getJsonObjectOrNull("category")?.parseObjectOrNull(PriviRiaVacancyCategory),
                author = jsonObject.getJsonObjectOrNull("author")?.convertObjectOrNull(::parseAuthor),
                canEdit = jsonObject.getBooleanOrThrow("canEdit", false),
                canDelete = jsonObject.getBooleanOrThrow("canDelete", false),
                canViewApplicants = jsonObject.getBooleanOrThrow("canViewApplicants", false),
                canRespond = jsonObject.getBooleanOrThrow("canRespond", false),
                hasResponded = jsonObject.getBooleanOrThrow("hasResponded", false),
                hasUnreadMessages = jsonObject.getBooleanOrThrow("hasUnreadMessages", false),
                chatId = jsonObject.getStringOrNull("chatId")
            )
        }

        private fun parseAuthor(it: JSONObject) = UserProfile(it)
    }
}
