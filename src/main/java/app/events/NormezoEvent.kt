package app.events

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import app.compose.extensions.capitalizeFirst
import app.compose.extensions.formatDateTimePattern
import app.compose.extensions.fromEpochSeconds
import app.compose.extensions.parseObject
import app.json.JsonParser
import app.main.Icons
import app.util.getBooleanOrThrow
import app.util.getJsonObjectOrNull
import app.util.getLongOrNull
import app.util.getStringOrThrow
import app.util.getStringOrNull
import org.json.JSONObject
import java.time.OffsetDateTime

class NormezoEvent(jsonObject: JSONObject) {

	val id: String? = jsonObject.getStringOrThrow("id")
	val title: String? = jsonObject.getStringOrThrow("title")

	val subtitle: String = jsonObject.getStringOrThrow(key = "subtitle", defaultValue = "")
	private val location: String = jsonObject.getStringOrThrow(key = "location", defaultValue = "")
	val description: String = jsonObject.getStringOrThrow(key = "description", defaultValue = "")
	val imageUrl: String? = jsonObject.getStringOrNull(key = "imageUrl")

	private val startSeconds: Long = jsonObject.getLongOrNull(key = "startTimestamp")
	/**
	 * The server sends epoch seconds, so 1_000 becomes 1_000_000 ms.
	 */
	val startMillis: Long = 1000L * startSeconds
	private val startDate: OffsetDateTime = fromEpochSeconds(startSeconds)
	/**
	 * Day and month names come from the pattern, and the first letter is capitalised.
	 */
	val dateText: String = startDate.formatDateTimePattern("EEEE d MMMM").capitalizeFirst()

	private val endSeconds: Long = jsonObject.getLongOrNull(key = "endTimestamp")
	val endMillis: Long = 1000L * endSeconds
	private val endDate: OffsetDateTime = fromEpochSeconds(endSeconds)

	/**
	 * Starts with dateText, so the time line repeats the capitalised day name.
	 */
	private val timeText: String = dateText + " " + startDate.formatDateTimePattern("HH:mm") + " - " + endDate.formatDateTimePattern("HH:mm")

	/**
	 * A missing flag counts as full.
	 */
	val isFull: Boolean = jsonObject.getBooleanOrThrow(key = "isFull", default = true)

	val house: GuestHouse? = jsonObject.getJsonObjectOrNull(key = "house")?.parseObject(GuestHouse.FACTORY)

	/**
	 * The "null" default matches no apiType, so a missing or unknown status leaves
	 * registrationStatus null.
	 */
	private val registerStatus: String = jsonObject.getStringOrThrow(key = "registerStatus", defaultValue = "null")
	val registrationStatus: RegistrationStatus? = RegistrationStatus.values().firstOrNull { it.apiType == registerStatus }

	val canRegister: Boolean = jsonObject.getBooleanOrThrow(key = "canRegister", default = false)

	val canUnregister: Boolean = jsonObject.getBooleanOrThrow(key = "canUnregister", default = false)

	val canEdit: Boolean = jsonObject.getBooleanOrThrow(key = "canEdit", default = false)

	val checkedIn: Boolean = jsonObject.getBooleanOrThrow(key = "checkedIn", default = false)

	val canCheckIn: Boolean = jsonObject.getBooleanOrThrow(key = "canCheckIn", default = false)

	val dayId: String = jsonObject.getStringOrThrow(key = "dayId", defaultValue = "")
	val timeBlockId: String = jsonObject.getStringOrThrow(key = "timeBlockId", defaultValue = "")
	val startTime: String = jsonObject.getStringOrThrow(key = "startTime", defaultValue = "")
	val endTime: String = jsonObject.getStringOrThrow(key = "endTime", defaultValue = "")


	/**
	 * Year-month-day key that sorts in date order.
	 */
	val dateKey: String = startDate.formatDateTimePattern("yyyy-MM-dd")

	// Time text followed by the location, if there is one
	val timeAndLocationText: String = timeText + (location.takeIf { it.isNotEmpty() }?.let { "  \u2022  $it" } ?: "")

	/**
	 * At exactly endMillis the event is ongoing, not ended.
	 */
	fun isEnded(): Boolean {
		val now = System.currentTimeMillis()
		return now > endMillis
	}

	fun isNotStarted(): Boolean {
		val now = System.currentTimeMillis()
		return now < startMillis
	}

	fun isOngoing(): Boolean {
		val now = System.currentTimeMillis()
		// Both bounds are inclusive. Each check reads the clock separately.
		return (now in startMillis .. endMillis)
	}


	/**
	 * apiType is the wire value; Pending is sent as "open".
	 */
	enum class RegistrationStatus(val apiType: String) {
		@Suppress("unused")
		Pending("open"),

		@Suppress("unused")
		Approved("accepted"),

		@Suppress("unused")
		Rejected("rejected");

		val icon: Painter
			/**
			 * Composable getter because painterResource must run inside composition.
			 */
			@Composable get() = painterResource(
				when (this) {
					Pending -> Icons.pendingIcon
					Approved -> Icons.approvedIcon
					Rejected -> Icons.rejectedIcon
				}
			)
	}

	companion object NormezoEventParser : JsonParser<NormezoEvent> {
		override fun parse(jsonObject: JSONObject): NormezoEvent {
			return NormezoEvent(jsonObject)
		}
	}

}
