/*
 * Runs a guest-house check-in from a scanned QR code. Each scan builds a QrCodeCheckInRequest,
 * which sends itself as soon as it is constructed. A successful check-in is broadcast through
 * EventBus, and then an OK dialog closes the screen. A failure offers retry or cancel, and retry
 * resends the same scan result. A response error shows an OK dialog. The scannerView flags
 * loadingInOverlay and processingQRCode are shared across these paths, and every dismissal clears
 * both.
 */
package app.guesthouse.checkin

import app.core.AlertDialog
import app.core.EventBus
import app.events.GuestHouseCheckIn
import app.qrscan.QrCodeScannerScreen
import app.main.StringIds
import app.util.getStringResource
import com.google.zxing.Result

/**
 * Screen for QR code scanning to check in guests at a guest house.
 */
open class GuestHouseCheckInScreen(
    private val guestHouseCheckIn: GuestHouseCheckIn
) : QrCodeScannerScreen() {

    /**
     * Sets the scanner title on every start, not just the first, so it is reapplied whenever the
     * screen returns to the foreground.
     */
    override fun onStart() {
        super.onStart()
        scannerView.title = getStringResource(context, StringIds.guestHouseCheckInTitle)
    }

    /**
     * Entry point for both fresh scans and retries. The request sends itself from its own init
     * block, so the HTTP call is already under way when the constructor returns and the result is
     * stored in pendingRequest. Any earlier request is cancelled before the new one is made.
     */
    override fun onQrCodeScanned(result: Result) {
        // Show progress
        scannerView.loadingInOverlay = true

        // Cancel any previous request
        pendingRequest?.cancel()

        // Create check-in request
        pendingRequest = QrCodeCheckInRequest(
            guestHouseCheckIn = guestHouseCheckIn,
            scannedQRCode = result.text,
            onSuccess = { newCheckIn ->
                onCheckInCreated(newCheckIn)
            },
            onFailure = { message, statusCode ->
                showRetryAlert(result, message, statusCode)
            },
            onResponseError = { message, statusCode ->
                showErrorAlert(message, statusCode)
            }
        )
    }

    /**
     * Listeners are looked up by the GuestHouseCheckIn class, and each receives a one-element
     * list. If no listener is registered under that key, the broadcast is skipped and only the
     * dialog is shown.
     */
    private fun onCheckInCreated(newCheckIn: GuestHouseCheckIn) {
        scannerView.loadingInOverlay = false

        // Broadcast the new check-in
        EventBus.listeners[GuestHouseCheckIn::class]?.forEach { listener ->
            listener(listOf(newCheckIn))
        }

        // Show success alert
        scannerView.alertHandler = AlertDialog.okDialog(
            title = getStringResource(context, StringIds.guestHouseCheckInSuccessTitle),
            text = getStringResource(context, StringIds.guestHouseCheckInSuccessMessage),
            onOKClicked = { closeScreen(it) }
        )
    }

    /**
     * Pops back to the previous screen, and does nothing if there is no parentContainer.
     */
    private fun closeScreen(alert: AlertDialog) {
        parentContainer?.pop()
    }

    /**
     * Keeps the original scan Result so that retrying resends the same QR text without scanning
     * again.
     */
    private fun showRetryAlert(result: Result, message: String, statusCode: Int?) {
        scannerView.loadingInOverlay = false
        scannerView.alertHandler = AlertDialog.retryCancelDialog(
            onCancelClicked = { onRetryDismissed(it) },
            onRetryClicked = { retryCheckIn(it, result) }
        )
    }

    /**
     * Cancelling clears processingQRCode along with the overlay, which returns the scanner view
     * from its processing state.
     */
    private fun onRetryDismissed(alert: AlertDialog) {
        scannerView.loadingInOverlay = false
        scannerView.processingQRCode = false
    }

    /**
     * Goes back through onQrCodeScanned, so the overlay is shown again and the previous request is
     * cancelled before the resend.
     */
    private fun retryCheckIn(alert: AlertDialog, result: Result) {
        onQrCodeScanned(result)
    }

    /**
     * Uses the server's message when it has one. For an empty message (""), the generic
     * guestHouseCheckInErrorMessage string is shown instead.
     */
    private fun showErrorAlert(message: String, statusCode: Int?) {
        scannerView.loadingInOverlay = false
        scannerView.alertHandler = AlertDialog.okDialog(
            title = getStringResource(context, StringIds.guestHouseCheckInErrorTitle),
            text = if (message.isEmpty()) {
                getStringResource(context, StringIds.guestHouseCheckInErrorMessage)
            } else {
                message
            },
            onOKClicked = { onErrorDismissed(it) }
        )
    }

    /**
     * Applies the same reset as cancelling a retry, so both dismissal paths leave the scanner in
     * the same state.
     */
    private fun onErrorDismissed(alert: AlertDialog) {
        scannerView.loadingInOverlay = false
        scannerView.processingQRCode = false
    }
}
