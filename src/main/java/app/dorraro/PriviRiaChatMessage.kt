/*
 * Models one chat entry and builds it in one of two ways: parse reads a server JSON object, and
 * createSystemMessage builds a day-separator entry locally. The isFromServer flag records which of
 * the two made the entry. Parsing throws on a bad timestamp or type instead of returning a partial
 * message.
 */
package app.dorraro

import android.content.Context
import app.compose.extensions.capitalizeFirst
import app.compose.extensions.formatDateSkeleton
import app.compose.extensions.formatDateTimePattern
import app.compose.extensions.fromEpochSeconds
import app.main.StringIds
import app.util.JsonParser
import app.util.getBooleanOrThrow
import app.util.getLongOrThrow
import app.util.getStringOrNull
import app.util.getStringResource
import app.util.getStringOrThrow
import java.time.OffsetDateTime
import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject
import app.util.getOptionalString
import app.util.getStringOrDefault

data class PriviRiaChatMessage(
    val id: String,
    val text: String,
    val isYours: Boolean,
    val imageUrl: String?,
    val dateTime: OffsetDateTime,
    val type: ChatMessageType,
    val isFromServer: Boolean
) {

    /**
     * Computed once at construction, so it never changes later. The pattern H:mm gives 24-hour
     * time with no leading zero on the hour, such as 9:05 or 21:40.
     */
    val formattedTime = dateTime.formatDateTimePattern("H:mm")

    companion object : JsonParser<PriviRiaChatMessage> {

        override fun parse(jsonObject: JSONObject): PriviRiaChatMessage = jsonObject.run {
            PriviRiaChatMessage(
                id = getStringOrDefault("id", ""),
                text = getStringOrDefault("text", ""),
                isYours = getBooleanOrThrow("isYours", false),
                imageUrl = getStringOrNull("imageUrl").run {
                    // A blank URL becomes null, so the cell's single null check hides the image
                    // for both a missing and an empty value.
                    if (!isNullOrEmpty()) this else null
                },
                dateTime = getLongOrThrow("timestamp").fromEpochSeconds(),
                type = getOptionalString("type").let {
                    // Any value other than the two known names throws JSONException, which rejects
                    // the whole message, not just this field.
                    when (it) {
                        "chatMessage" -> ChatMessageType.ChatMessage
                        "systemMessage" -> ChatMessageType.SystemMessage
                        else -> throw JSONException("Unknown chat message type: $it")
                    }
                },
                isFromServer = true
            )
        }

        fun createSystemMessage(context: Context, dateTime: OffsetDateTime): PriviRiaChatMessage {
            val date = dateTime.toLocalDate()
            val today = LocalDate.now()
            val yesterday = today.minusDays(1)

            val text = when {
                date == today -> getStringResource(context, StringIds.today)
                date == yesterday -> getStringResource(context, StringIds.yesterday)
                // Adding 7 days keeps recent days as a weekday name. A date 6 days back gives just
                // the weekday. One exactly 7 days back lands on today, so isAfter is false and the
                // full date is shown.
                date.plusDays(7).isAfter(today) -> date.formatDateSkeleton("EEEE")
                else -> date.formatDateSkeleton("EEEE d MMMM yyyy")
            }.capitalizeFirst()

            // The id comes from the calendar day alone, so two separators built for the same day
            // share one id.
            return PriviRiaChatMessage(
                id = "date-$date",
                text = text,
                isYours = false,
                imageUrl = null,
                dateTime = dateTime,
                type = ChatMessageType.SystemMessage,
                isFromServer = false
            )
        }
    }

    enum class ChatMessageType {
        ChatMessage,
        SystemMessage,
    }
}
