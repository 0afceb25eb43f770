package app.events.checkin

import app.events.NormezoEvent
import app.events.updates.CheckInEvent
import app.qrscan.QrCodeScannerScreen
import app.core.AlertDialog
import app.core.EventBus
import app.core.EventBus2
import app.util.getStringResource
import app.main.StringIds
import com.google.zxing.Result

/**
 * Checks the current user in to this event from a scanned code. Only one check-in request is kept
 * at a time.
 */
open class QrScanScreen(private val event: NormezoEvent) : QrCodeScannerScreen() {
    override fun onStart() {
        super.onStart()

        // Show the QR scan title
        scannerView.title = context.getStringResource(StringIds.qrScanTitle)
    }

    override fun onQrCodeScanned(result: Result) {
        // Put loading in foreground of view
        scannerView.loadingInOverlay = true

        // Cancel any existing request (but don't reset views!)
        pendingRequest?.cancel()

        // onFailure offers a retry with the same scan result. onServerError shows the message and
        // ends processing.
        pendingRequest = CheckInQrRequest(event, result.text, this::onCheckInSucceeded, { message, statusCode ->
            onQrRequestError(result, message, statusCode)
        }, this::onScanError)
    }

    private fun onCheckInSucceeded(newEvent: NormezoEvent) {
        // Put loading back in background
        scannerView.loadingInOverlay = false

        // Update the potentially older version of the event
        EventBus.listeners[NormezoEvent::class]?.forEach { listener ->
            listener.invoke(listOf(newEvent))
        }

        // Dispatched after the bus update, so listeners see the new event first.
        EventBus2.post(CheckInEvent())

        // Show the success alert
        scannerView.alertHandler = AlertDialog.okDialog(
                title = context.getStringResource(StringIds.message_qr_scan_success_title),
                text = getStringResource(context, StringIds.message_qr_scan_success),
                onOKClicked = ::onProcessingDismissed)
    }

    private fun onScanError(message: String, statusCode: Int?) {
        // Put loading back in background and show the error
        scannerView.loadingInOverlay = false
        scannerView.alertHandler = AlertDialog.okDialog(
                title = context.getStringResource(StringIds.qrScanError),
                text = message.ifEmpty { getStringResource(context, StringIds.qrScanErrorMessage) },
                onOKClicked = ::onFailureDismissed)
    }

    private fun onFailureDismissed(dialog: AlertDialog) {
        scannerView.loadingInOverlay = false
        // Clearing the flag lets the scanner accept a new code. On success the screen is popped
        // instead.
        scannerView.processingQRCode = false
    }

    private fun onQrRequestError(qrCode: Result, errorMessage: String, statusCode: Int?) {
        // Put loading back in background and offer a retry
        scannerView.loadingInOverlay = false

        scannerView.alertHandler = AlertDialog.retryCancelDialog(
                onCancelClicked = ::onCancelledDismissed,
                onRetryClicked = { retry(qrCode) })
    }

    private fun onCancelledDismissed(dialog: AlertDialog) {
        scannerView.loadingInOverlay = false
        scannerView.processingQRCode = false
    }

    private fun retry(qrCode: Result) {
        // Replays the same scan result rather than waiting for a new scan, and shows the loading
        // overlay again.
        onQrCodeScanned(qrCode)
    }

    private fun onProcessingDismissed(dialog: AlertDialog) {
        // Leave the scanner after a successful check-in
        parentContainer?.pop()
    }
}
