/*
 * Shows a freshman's check-in QR code and keeps it current during a check-in window that runs from
 * 23:00 on the event day to 00:30 the next day, both in the device's time zone. scheduleRefresh
 * drives the work: it recomputes whether the window is open or over, then waits for the window to
 * open, asks for a first code, or sets a timer for the next refresh. requestQrCode posts the event
 * day id and freshman id, and on success it stores the code and calls scheduleRefresh again, which
 * closes the loop. Lifecycle callbacks start the loop and cancel its timer and pending request.
 */
package guesthouse.freshmancheckin

import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import app.core.AlertDialog
import app.events.EventDayGuest
import app.events.QrCode
import app.compose.extensions.cancelCallbacks
import app.compose.extensions.postAtTemporal
import app.compose.extensions.postDelayed
import java.time.ZoneId
import java.time.ZonedDateTime
import nl.fentevex.base.networking.requests.JsonRequest2
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import util.jsonObjectOf

class FreshmanCheckInScreen(private val freshmanCheckIn: EventDayGuest) : DeferredActionScreen() {

    /**
     * Held so that a newer request, dispatchStop or onDestroy can cancel the one in flight.
     */
    private var qrRequest: NetworkRequest? = null
    private val view2: NormezoGuestHouseFreshmanQRCodeScreenView by lazy {
        NormezoGuestHouseFreshmanQRCodeScreenView(context, this)
    }

    private val handler = Handler (Looper.getMainLooper ())

    private fun requestQrCode () {
        // Codes are only requested while the window is open, and scheduleRefresh sets this flag
        // before it calls here.
        if (view2.checkInPeriodOngoing.not ()) return

        qrRequest?.cancel()

        // The full refreshing state shows only when no code is on screen yet, while replacing an
        // existing code sets just the loading flag.
        if (view2.qrCode == null) view2.refreshing = true
        view2.loadingQRCode = true

        val requestJson = jsonObjectOf (
            "eventDayId" to freshmanCheckIn.eventDayId,
            "freshmanId" to freshmanCheckIn.freshman.id
        )

        // A retry from the failure dialog goes through requestQrCode again, so it is still skipped
        // if the window has closed in the meantime.
        qrRequest = JsonRequest2 (
            path = "normezo/guestHouse/freshmenCheckIns/generateQR",
            method = { serverResponse ->
                post (serverResponse)
            },
            body = requestJson,
            parseResponseFunction = { serverResponse ->
                QrCode.FACTORY.parse(serverResponse)
            },
            onSuccess = { decodedResponse ->
                view2.refreshing = false
                view2.loadingQRCode = false
                view2.qrCode = decodedResponse
                scheduleRefresh()
            },
            onFailure = { _, _ ->
                view2.refreshing = false
                view2.loadingQRCode = false
                view2.alertHandler = AlertDialog.retryCancelDialog(
                    onRetryClicked = {
                        requestQrCode()
                    }
                )
            }
        )
    }

    private fun onBackButtonClicked() {
        parentContainer?.pop()
    }

    private fun cancelRefreshTimer () = handler.cancelCallbacks()

    private fun scheduleRefresh () {
        val zonedEventDay = freshmanCheckIn.date.atZoneSameInstant(ZoneId.systemDefault())
        val checkInPeriodStart = zonedEventDay.withHour(23).withMinute(0).withSecond(0).withNano(0)
        val checkInPeriodEnd = zonedEventDay.plusDays(1).withHour(0).withMinute(30).withSecond(0).withNano(0)
        // The range includes both ends, so at exactly 00:30 the period still counts as ongoing and
        // not yet expired.
        val checkInTimerange = checkInPeriodStart..checkInPeriodEnd
        val timeNow = ZonedDateTime.now()

        view2.checkInPeriodOngoing = timeNow in checkInTimerange
        view2.checkInPeriodExpired = timeNow > checkInPeriodEnd

        // Cleared before any new timer is posted so that repeated calls do not stack timers.
        cancelRefreshTimer()

        // The window has not opened yet, so the next recheck is set for 23:00. Once the window is
        // expired, no timer is set at all.
        if (view2.checkInPeriodOngoing.not() && view2.checkInPeriodExpired.not()) {
            handler.postAtTemporal(checkInPeriodStart) {
                scheduleRefresh()
            }

            return
        }

        if (view2.checkInPeriodOngoing) {
            val currentQrCode = view2.qrCode

            if (currentQrCode != null) {
                // The refresh comes one minute before the code expires, but no later than the
                // window's end. For example, a code expiring at 23:20 is replaced at 23:19, and
                // one expiring at 00:45 triggers a recheck at 00:30.
                val expirationTimestamp = minOf(currentQrCode.expirationMillis - DateUtils.MINUTE_IN_MILLIS, checkInPeriodEnd.toInstant().toEpochMilli())
                val timeLeft = expirationTimestamp - System.currentTimeMillis()

                if (timeLeft <= 0L) {
                    requestQrCode()
                } else {
                    handler.postDelayed(timeLeft) {
                        scheduleRefresh()
                    }
                }
            } else if (view2.refreshing.not()) {
                requestQrCode()
            }
        }
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        view2.title = freshmanCheckIn.freshman.displayName
        view2.onBackButtonClicked = ::onBackButtonClicked
    }

    override fun restoreInsets() {
        super.restoreInsets()
        scheduleRefresh()
    }

    override fun onPause() {
        super.onPause()
        view2.alertHandler = null
        cancelRefreshTimer()
    }

    override fun dispatchStart() {
        super.dispatchStart()
        scheduleRefresh()
    }

    override fun dispatchStop() {
        super.dispatchStop()
        cancelRefreshTimer()
        qrRequest?.cancel()
        // Flags are cleared after cancelling so that the next dispatchStart's scheduleRefresh sees
        // no pending request and asks again.
        view2.refreshing = false
        view2.loadingQRCode = false
    }

    override fun createView() = view2

    override fun onDestroy() {
        super.onDestroy()
        qrRequest?.cancel()
    }
}
