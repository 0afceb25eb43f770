/*
 * Holds one chat row, built from JSON by the companion parser. The time label for the last message
 * is computed once, at construction, from the device's current date.
 */
package priviria.chat

import app.ixvario.model.Member
import app.compose.extensions.capitalizeFirst
import app.compose.extensions.convertObject
import app.compose.extensions.formatDateSkeleton
import app.compose.extensions.formatDateTimePattern
import app.compose.extensions.fromEpochSeconds
import app.compose.extensions.parseObject
import app.core.AppContextProvider
import app.json.JsonParser
import app.main.StringIds
import app.util.getBooleanOrThrow
import app.util.getJsonObjectOrThrow
import app.util.getLongOrNull
import app.util.getStringOrThrow
import app.util.getStringResource
import dalnono.PriviRiaVacancy
import org.json.JSONObject
import java.time.LocalDate
import java.time.OffsetDateTime
import app.util.getStringOrDefault

data class PriviRiaChatSummary(
    val chatId: String,
    val applicant: Member,
    val vacancy: PriviRiaVacancy,
    private val lastMessageDateTime: OffsetDateTime?,
    val lastMessageSenderName: String,
    val lastMessageText: String,
    val hasUnreadMessages: Boolean
) {

    // The date part is left out for today and replaced by a word for yesterday.
    val lastMessageTimeLabel: String = run {
        // A missing timestamp gives a null date, so both parts below are null and the label
        // becomes an empty string.
        val lastMessageDate = lastMessageDateTime?.toLocalDate()
        // Today is read only when the object is built, so a summary kept past midnight keeps its
        // old label.
        val today = LocalDate.now()
        val yesterday = today.minusDays(1)
        val time = when (lastMessageDate) {
            null -> null
            today -> null
            yesterday -> getStringResource(AppContextProvider.context, StringIds.yesterday)
            else -> lastMessageDate.formatDateSkeleton("EEE d MMMM").capitalizeFirst()
        }

        // For a message sent today at 9:05 the label is just "9:05". For an older date it is the
        // capitalized weekday-day-month text, a space, then "9:05".
        listOfNotNull(time, lastMessageDateTime?.formatDateTimePattern("H:mm")).joinToString(" ")
    }

    companion object ChatSummaryParser : JsonParser<PriviRiaChatSummary> {

        override fun parse(jsonObject: JSONObject): PriviRiaChatSummary =
            PriviRiaChatSummary(
                jsonObject.getStringOrThrow("chatId"),
                jsonObject.getJsonObjectOrThrow("applicant").convertObject { Member(it) },
                jsonObject.getJsonObjectOrThrow("vacancy").parseObject(PriviRiaVacancy),
                jsonObject.getLongOrNull("lastMessageTimestamp")?.fromEpochSeconds(),
                jsonObject.getStringOrDefault("lastMessageSenderName", ""),
                jsonObject.getStringOrDefault("lastMessageText", ""),
                jsonObject.getBooleanOrThrow("hasUnreadMessages", false)
            )
    }
}
