/*
 * Turns one notification JSON object into display fields: the date becomes an OffsetDateTime, a
 * nested "data" object becomes a FirebaseMessage, and hasDetails marks entries that can be opened.
 */
package app.notifications.screens

import app.compose.extensions.fromEpochSeconds
import nl.fentevex.base.notifications.FirebaseMessage
import org.json.JSONObject
import app.util.getJsonObjectOrNull
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import java.time.OffsetDateTime
import app.util.getStringOrDefault

class NotificationItem(jsonObject: JSONObject) {
    private val id: String = jsonObject.getStringOrDefault("id")
    private val date: Long = jsonObject.getLongOrThrow("date")
    val dateTime: OffsetDateTime = date.fromEpochSeconds()
    val title: String = jsonObject.getStringOrDefault("title")
    val message: String = jsonObject.getStringOrThrow("message", "")
    /**
     * When "data" is absent or not readable as an object, an empty JSONObject is parsed instead.
     */
    val data: FirebaseMessage = FirebaseMessage.fromJson(jsonObject.getJsonObjectOrNull("data") ?: JSONObject())
    /**
     * True when dataEntries finds at least one entry in the payload, or when isDrasaLix is set
     * even with no entries.
     */
    val hasDetails: Boolean = !NotificationsScreen.dataEntries(data).isEmpty() || data.isDrasaLix

}
