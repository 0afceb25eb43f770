/*
 * Reads one event from JSON into ready-to-show values: a required id, title and start and end
 * timestamps in epoch seconds, optional text fields, flags for what the viewer may do, and an
 * optional nested GuestHouse. The date heading, time range and date key are computed once at
 * construction from the timestamps. isEnded, isNotStarted and isOngoing compare the millisecond
 * values with the system clock on every call. The companion exposes the constructor as a
 * JsonParser so other code can parse events generically.
 */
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
import app.util.getLongOrThrow
import app.util.getStringOrThrow
import app.util.getStringOrNull
import org.json.JSONObject
import java.time.OffsetDateTime

class NormezoEvent(jsonObject: JSONObject) {

	val id: String = jsonObject.getStringOrThrow("id")
	val title: String = jsonObject.getStringOrThrow("title")

	val subtitle: String = jsonObject.getStringOrThrow("subtitle", "")
	private val location: String = jsonObject.getStringOrThrow("location", "")
	val description: String = jsonObject.getStringOrThrow("description", "")
	val imageUrl: String? = jsonObject.getStringOrNull("imageUrl")

	private val startSeconds: Long = jsonObject.getLongOrThrow("startTimestamp")
	/**
	 * Timestamps arrive in epoch seconds, and the clock checks below compare against these
	 * millisecond copies.
	 */
	val startMillis: Long = 1000L * startSeconds
	private val startDate: OffsetDateTime = startSeconds.fromEpochSeconds()
	val dateText: String = startDate.formatDateTimePattern("EEEE d MMMM").capitalizeFirst()

	private val endSeconds: Long = jsonObject.getLongOrThrow("endTimestamp")
	val endMillis: Long = 1000L * endSeconds
	private val endDate: OffsetDateTime = endSeconds.fromEpochSeconds()

	/**
	 * Only the start contributes a date, while the end adds just HH:mm, giving the day heading
	 * followed by a range such as 18:00 - 21:30.
	 */
	private val timeText: String = dateText + " " + startDate.formatDateTimePattern("HH:mm") + " - " + endDate.formatDateTimePattern("HH:mm")

	val isFull: Boolean = jsonObject.getBooleanOrThrow("isFull", true)

	val house: GuestHouse? = jsonObject.getJsonObjectOrNull("house")?.parseObject(GuestHouse.FACTORY)

	private val registerStatus: String = jsonObject.getStringOrThrow("registerStatus", "null")
	/**
	 * Matched on apiType, so "open" maps to Pending and "accepted" to Approved. Any unmatched
	 * string, including "null", leaves this null.
	 */
	val registrationStatus: RegistrationStatus? = RegistrationStatus.values().firstOrNull { it.apiType == registerStatus }

	val canRegister: Boolean = jsonObject.getBooleanOrThrow("canRegister", false)

	val canUnregister: Boolean = jsonObject.getBooleanOrThrow("canUnregister", false)

	val canEdit: Boolean = jsonObject.getBooleanOrThrow("canEdit", false)

	val checkedIn: Boolean = jsonObject.getBooleanOrThrow("checkedIn", false)

	val canCheckIn: Boolean = jsonObject.getBooleanOrThrow("canCheckIn", false)

	val dayId: String = jsonObject.getStringOrThrow("dayId", "")
	val timeBlockId: String = jsonObject.getStringOrThrow("timeBlockId", "")
	val startTime: String = jsonObject.getStringOrThrow("startTime", "")
	val endTime: String = jsonObject.getStringOrThrow("endTime", "")


	/**
	 * Zero-padded year-month-day of the start, so keys sort as text in date order.
	 */
	val dateKey: String = startDate.formatDateTimePattern("yyyy-MM-dd")

	// Time text followed by the location, if there is one
	val timeAndLocationText: String = timeText + (location.takeIf { it.isNotEmpty() }?.let { "  \u2022  $it" } ?: "")

	fun isEnded(): Boolean {
		val now = System.currentTimeMillis()
		return now > endMillis
	}

	fun isNotStarted(): Boolean {
		val now = System.currentTimeMillis()
		return now < startMillis
	}

	/**
	 * The range is inclusive at both ends, so at exactly endMillis the event counts as ongoing and
	 * not yet ended. Each of these checks reads the clock on its own.
	 */
	fun isOngoing(): Boolean {
		val now = System.currentTimeMillis()
		return (now in startMillis .. endMillis)
	}


	enum class RegistrationStatus(val apiType: String) {
		@Suppress("unused")
		Pending("open"),

		@Suppress("unused")
		Approved("accepted"),

		@Suppress("unused")
		Rejected("rejected");

		/**
		 * This is a Composable getter, so it can only be read during composition.
		 */
		val icon: Painter
			@Composable get() = painterResource(
				when (this) {
					Pending -> Icons.pendingIcon
					Approved -> Icons.approvedIcon
					Rejected -> Icons.rejectedIcon
				}
			)
	}

	companion object : JsonParser<NormezoEvent> {
		override fun parse(jsonObject: JSONObject): NormezoEvent {
			return NormezoEvent(jsonObject)
		}
	}

}
