/*
 * Parses one day of an event schedule from JSON into an id, a date shown as "d MMMM", and a
 * non-empty list of time blocks. Each time block keeps its raw start and end strings and can
 * expand into half-hour slots by stepping TimeOfDay from the rounded start to the rounded end.
 * TimeOfDay reads "H:mm" text, rounds up to :00 or :30 and advances thirty minutes at a time,
 * wrapping after 23:30. A bad date or an empty block list throws JSONException during
 * construction.
 */
package app.events

import app.compose.extensions.formatDatePattern
import app.compose.extensions.mapJsonObjects
import app.compose.extensions.parseLocalDate
import app.picker.OptionItem
import app.ui.compose.IdTitleItem
import app.util.getJsonArrayOrThrow
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject
import java.time.LocalDate
import java.util.UUID

class EventDayOption(jsonObject: JSONObject) : IdTitleItem {
	override val id: String = jsonObject.getStringOrThrow("id")
	private val date: LocalDate = jsonObject.getStringOrThrow("date").parseLocalDate() ?: throw JSONException("EventDayOption: date has incorrect dateFormat")
	override val title: String = date.formatDatePattern("d MMMM")

	val timeBlocks: List<EventTimeSlot> =
		jsonObject.getJsonArrayOrThrow("timeBlocks").mapJsonObjects { EventTimeSlot(it) }

	/**
	 * This runs after timeBlocks is set, because init blocks and property initialisers execute in
	 * declaration order, so an empty array is caught here.
	 */
	init {
		if (timeBlocks.isEmpty())
			throw JSONException("EventDayOption: timeBlocks cannot be empty")
	}

	class EventTimeSlot(jsonObject: JSONObject) : IdTitleItem {
		override val id: String = jsonObject.getStringOrThrow("id")
		private val startTime: String = jsonObject.getStringOrThrow("startTime")
		private val endTime: String = jsonObject.getStringOrThrow("endTime")
		override val title: String = "$startTime - $endTime"

		fun splitIntoHalfHours(includeLastHalfHour: Boolean): List<HalfHourSlot> {
			val list = mutableListOf<HalfHourSlot>()
			val first = TimeOfDay(startTime)
			val last = TimeOfDay(endTime)
			var currentHalfHourSlotString = first.roundUpToHalfHour()
			val lastHalfHourSlotString = last.roundUpToHalfHour()
			list.add(HalfHourSlot(currentHalfHourSlotString))
			// Stops at the rounded end, or at 23:30 when includeLastHalfHour is false. For
			// example, 23:00 to 00:00 gives 23:00, 23:30 without the flag and 23:00, 23:30, 00:00
			// with it.
			while (currentHalfHourSlotString != lastHalfHourSlotString && !(!includeLastHalfHour && TimeOfDay(currentHalfHourSlotString).isLastHalfHourOfDay())) {
				currentHalfHourSlotString = TimeOfDay(currentHalfHourSlotString).nextHalfHour()
				list.add(HalfHourSlot(currentHalfHourSlotString))
			}

			return list
		}

		override fun equals(other: Any?): Boolean {
			return (other is EventTimeSlot && id == other.id && startTime == other.startTime && endTime == other.endTime)
		}

	}

	/**
	 * The id is a new random UUID for each instance, so two slots built separately for the same
	 * time are not equal.
	 */
	class HalfHourSlot(val time: String) : IdTitleItem {
		override val id: String = UUID.randomUUID().toString()
		override val title: String = time

		override fun equals(other: Any?): Boolean {
			return (other is HalfHourSlot && this.id == other.id && this.time == other.time)
		}
	}

	/**
	 * Missing or non-numeric parts become 0, so "9" reads as 09:00.
	 */
	class TimeOfDay(private val text: String) {
		private val parts = text.split(":")
		private val hour = parts.getOrNull(0)?.toIntOrNull() ?: 0
		private val minute = parts.getOrNull(1)?.toIntOrNull() ?: 0

		/**
		 * Minutes 0–29 step to :30 of the same hour and 30–59 to :00 of the next, so 9:45 gives
		 * 10:00. From 23:30 on it wraps to 00:00 instead of reaching 24:00.
		 */
		fun nextHalfHour(): String {
			if (isLastHalfHourOfDay()) return "00:00"
			val overflow = minute >= 30
			val h = if (overflow) hour + 1 else hour
			val m = if (overflow) "00" else "30"
			return "${"%02d".format(h)}:${m}"
		}

		fun roundUpToHalfHour(): String {
			// Exact half hours are returned in the same HH:mm form that nextHalfHour produces.
			return if (minute == 0 || minute == 30) {
				"${"%02d".format(hour)}:${"%02d".format(minute)}"
			} else {
				nextHalfHour()
			}
		}

		fun isLastHalfHourOfDay() = (hour == 23 && minute >= 30)
	}

}
