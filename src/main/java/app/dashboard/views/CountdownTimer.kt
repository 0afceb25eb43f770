/*
 * Holds a countdown as zero-padded day, hour, minute and second strings in Compose mutable state,
 * so composables that read them recompose when they change. Passing millisUntil's result to
 * updateRemaining refreshes all four values from an epoch-millisecond target.
 */
package app.dashboard.views

import androidx.compose.runtime.mutableStateOf
import kotlin.math.max

class CountdownTimer {
    private val days = mutableStateOf("00")
    private val hours = mutableStateOf("00")
    private val minutes = mutableStateOf("00")
    private val seconds = mutableStateOf("00")
    private val millisPerSecond = 1000L
    private val millisPerMinute = 60 * millisPerSecond
    private val millisPerHour = 60 * millisPerMinute
    private val millisPerDay = 24 * millisPerHour

    fun millisUntil(targetDateTime: Long): Long {
        val currentDateTime = System.currentTimeMillis()
        val diff = targetDateTime - currentDateTime
        // Clamping to zero makes a target already in the past count as no time left, so the
        // display shows "00" everywhere and never negative numbers.
        val safeDiff = max(0L, diff)
        return safeDiff
    }

    fun getDays(): String {
        return days.value
    }

    fun getHours(): String {
        return hours.value
    }

    fun getMinutes(): String {
        return minutes.value
    }

    fun getSeconds(): String {
        return seconds.value
    }

    fun setDays(value: String) {
        days.value = value
    }

    fun setHours(value: String) {
        hours.value = value
    }

    fun setMinutes(value: String) {
        minutes.value = value
    }

    fun setSeconds(value: String) {
        seconds.value = value
    }

    fun updateRemaining(remainingTime: Long) {
        // For 90061000 ms the fields come out as 1 day, 1 hour, 1 minute and 1 second, shown as
        // "01" each; days are not wrapped by any modulo, so long spans can give more than two
        // digits, such as "120".
        val nDays = Math.floorDiv(remainingTime, millisPerDay)
        val nHours = Math.floorDiv(remainingTime, millisPerHour) % 24
        val nMinutes = Math.floorDiv(remainingTime, millisPerMinute) % 60
        val nSeconds = Math.floorDiv(remainingTime, millisPerSecond) % 60
        setDays(nDays.toString().padStart(2, '0'))
        setHours(nHours.toString().padStart(2, '0'))
        setMinutes(nMinutes.toString().padStart(2, '0'))
        setSeconds(nSeconds.toString().padStart(2, '0'))
    }

}
