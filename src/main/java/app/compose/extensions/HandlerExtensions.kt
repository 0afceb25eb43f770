/*
 * Posts Runnables to an Android Handler at an absolute time or after a delay, and cancels
 * everything pending.
 */
package app.compose.extensions

import android.os.Handler
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.time.temporal.Temporal

/**
 * Past times clamp to zero delay, so they run as soon as possible.
 */
fun Handler.postAtEpochMillis(epochMillis: Long, runnable: Runnable): Boolean =
    postDelayed(runnable, (epochMillis - System.currentTimeMillis()).coerceAtLeast(0L))

fun Handler.postAtTemporal(dateTime: Temporal, runnable: Runnable): Boolean =
    postDelayed(runnable, Instant.now().until(dateTime, ChronoUnit.MILLIS).coerceAtLeast(0L))

fun Handler.postDelayed(delayMillis: Long, runnable: Runnable): Boolean =
    postDelayed(runnable, delayMillis)

fun Handler.cancelCallbacks() {
    removeCallbacksAndMessages(null)
}
