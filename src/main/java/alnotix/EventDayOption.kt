/*
 * Models a selectable event day whose title is its formatted date and which holds one or more time
 * blocks. Each block turns its "HH:mm" start and end into a list of half-hour TimeSlot choices
 * through TimeValue. TimeValue rounds up to the half hour, steps forward in 30-minute increments
 * and wraps to "00:00" after 23:30. A malformed date or an empty block list throws JSONException
 * during construction.
 */
package alnotix

import app.compose.extensions.formatDatePattern
import app.compose.extensions.parseLocalDate
import app.compose.extensions.mapJsonObjects
import app.picker.OptionItem
import app.ui.compose.IdTitleItem
import app.util.getJsonArrayOrThrow
import app.util.getStringOrThrow
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

class EventDayOption(
    jsonObject: JSONObject
) : IdTitleItem {

    override val id = jsonObject.getStringOrThrow("id")
    /**
     * parseLocalDate returning null means the text did not parse, which is turned into a
     * JSONException.
     */
    private val date = jsonObject.getStringOrThrow("date").parseLocalDate()
        ?: throw JSONException("EventDayOption: date has incorrect dateFormat")
    /**
     * Formats the parsed date as day then month name, with no year.
     */
    override val title = date.formatDatePattern("d MMMM")
    val timeBlocks = jsonObject.getJsonArrayOrThrow("timeBlocks").mapJsonObjects { timeBlockObject ->
        TimeBlock(timeBlockObject)
    }

    /**
     * Runs after timeBlocks is assigned, because property initializers and init blocks execute in
     * order, so a day always has at least one block.
     */
    init {
        if(timeBlocks.isEmpty())
            throw JSONException("EventDayOption: timeBlocks cannot be empty")
    }

    class TimeBlock(
        jsonObject: JSONObject
    ) : IdTitleItem {

        override val id = jsonObject.getStringOrThrow("id")
        private val startTime = jsonObject.getStringOrThrow("startTime")
        private val endTime = jsonObject.getStringOrThrow("endTime")
        /**
         * For example, a block from "09:00" to "11:00" gets the title "09:00 - 11:00".
         */
        override val title = startTime + " - " + endTime

        // Half-hour slots from the rounded start to the rounded end; stops at 23:30 unless late slots are allowed
        fun expandSlots(
            isLateAllowed: Boolean
        ): List<TimeSlot> {
            val slots = mutableListOf<TimeSlot>()
            val start = TimeValue(startTime)
            val end = TimeValue(endTime)
            var current = start.roundedTime()
            val roundedEnd = end.roundedTime()
            // The first slot is added unconditionally. Start "09:15" and end "10:40" round to
            // "09:30" and "11:00", giving 09:30, 10:00, 10:30 and 11:00.
            slots.add(TimeSlot(current))
            // The loop ends on exact string equality with roundedEnd, which works because both
            // methods produce the same zero-padded format. Without late slots, a 23:00 start adds
            // 23:30 and then stops; with them, the times wrap through "00:00".
            while(current != roundedEnd && (isLateAllowed || !TimeValue(current).isLastHalfHour())) {
                current = TimeValue(current).nextHalfHour()
                slots.add(TimeSlot(current))
            }
            return slots
        }

        /**
         * Two blocks are equal when their id and both raw time strings match.
         */
        override fun equals(other: Any?): Boolean {
            return if(other is TimeBlock) {
                id == other.id && startTime == other.startTime && endTime == other.endTime
            } else {
                false
            }
        }

    }

    class TimeSlot(
        val time: String
    ) : IdTitleItem {
        /**
         * Each instance draws its own random id, so two slots built separately for the same time
         * compare unequal.
         */
        override val id = UUID.randomUUID().toString()
        override val title = time

        override fun equals(other: Any?): Boolean {
           return if(other is TimeSlot) {
               id == other.id && time == other.time
           } else {
               false
           }
        }

    }

    class TimeValue(
        private val time: String
    ) {

        private val hour: Int
        private val minute: Int

        /**
         * Missing or non-numeric parts become 0, so "9" reads as 09:00 and an empty string reads
         * as 00:00.
         */
        init {
            val timeParts = time.split(":")
            hour = timeParts.getOrNull(0)?.toIntOrNull() ?: 0
            minute = timeParts.getOrNull(1)?.toIntOrNull() ?: 0
        }

        /**
         * Advances to the next half-hour boundary and drops any extra minutes, so "10:15" gives
         * "10:30" and "10:45" gives "11:00". Any time from 23:30 on wraps to "00:00".
         */
        fun nextHalfHour(): String {
            if(isLastHalfHour())
                return "00:00"
            val isHourIncrement = minute >= 30
            val nextHour = if(isHourIncrement) {
                hour + 1
            } else {
                hour
            }
            val nextMinute = if(isHourIncrement) {
                "00"
            } else {
                "30"
            }
            return String.format("%02d", nextHour) + ":" + nextMinute
        }

        fun roundedTime(): String {
            // Times already on the half hour are returned zero-padded as hours and minutes.
            return if(minute == 0 || minute == 30) {
                String.format("%02d:%02d", hour, minute)
            } else {
                // Other minute values round up, so "10:10" becomes "10:30" and "23:45" becomes
                // "00:00".
                nextHalfHour()
            }
        }

        fun isLastHalfHour(): Boolean {
            return hour == 23 && minute >= 30
        }

    }

}
