/*
 * Base for full-screen QR scanning screens. It wires a lazily created scanner view to camera
 * permission handling, error dialogs and scan results. On resume it checks the camera permission
 * unless an alert is showing, and either enables the camera on the view or launches a one-off
 * system request whose denial shows a retry-or-settings dialog. The view reports scans and camera
 * errors through function reference objects set in installInsetsListener. A found code sets
 * processing state, vibrates and goes to the subclass's onQrCodeScanned, while pause and destroy
 * turn the camera off, drop the alert and release the permission launcher.
 */
package app.qrscan

import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.core.AlertDialog
import app.main.StringIds
import app.ui.compose.CameraErrorType
import app.util.DeviceUtils
import app.util.IntentUtils
import app.util.getStringResource
import app.util.hasAllPermissionsOrRationale
import app.util.isPermissionGranted
import com.google.zxing.Result
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * Base screen for full-screen QR code scanning.
 *
 * Uses BaseQRCodeScannerScreenView for QR scanning, requests the camera permission
 * and presents alert dialogs for camera errors.
 */
abstract class QrCodeScannerScreen : DeferredActionScreen() {

    /**
     * Held only between launch and result, and unregistered before each new request and after each
     * result so the registry key is not left registered.
     */
    private var cameraPermissionLauncher: ActivityResultLauncher<String>? = null
    /**
     * Subclasses may store an in-flight request here, and onDestroy cancels it.
     */
    protected var pendingRequest: NetworkRequest? = null
    /**
     * The view is built on the first access of scannerView, so context must be available by then.
     */
    private val viewDelegate: Lazy<BaseQRCodeScannerScreenView> = lazy { createScannerView() }
    private val cameraPermission: String = "android.permission.CAMERA"
    private val cameraPermissions: Array<String> = arrayOf("android.permission.CAMERA")

    protected val scannerView: BaseQRCodeScannerScreenView
        get() = viewDelegate.value

    init {
        visibility = DeferredActionScreen.Visibility.GONE
    }

    private fun createScannerView() = BaseQRCodeScannerScreenView(context, this@QrCodeScannerScreen)

    internal fun dispatchCameraError(error: CameraErrorType) {
        showCameraError(error)
    }

    internal fun dispatchQrCode(result: Result) {
        handleQrCodeFound(result)
    }

    /**
     * The callbacks are installed here, which also forces creation of the scanner view.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()
        scannerView.onCloseButtonClicked = { navigateBackOnClose() }
        scannerView.onFoundQRCode = FoundQrCodeReference(this)
        scannerView.onCameraError = CameraErrorReference(this)
    }

    private fun requestCameraPermission(onResult: (Boolean) -> Unit) {
        releaseLauncher()
        // The fixed key "qrCodeScanner" is reused for every request, which is why any earlier
        // launcher is released first.
        cameraPermissionLauncher = activity.activityResultRegistry.register(
            "qrCodeScanner",
            ActivityResultContracts.RequestPermission()
        ) { isGranted -> onPermissionResult(onResult, isGranted) }
        cameraPermissionLauncher?.launch(cameraPermission)
    }

    private fun onPermissionResult(onResult: (Boolean) -> Unit, isGranted: Boolean) {
        releaseLauncher()
        onResult(isGranted)
    }

    private fun ensureCameraPermission() {
        if (context.isPermissionGranted(cameraPermission)) {
            scannerView.cameraPermissionAccepted = true
        } else {
            // A denial ends in handlePermissionResult, which shows a dialog instead of enabling
            // the camera.
            requestCameraPermission(::handlePermissionResult)
        }
    }

    private fun handlePermissionResult(isGranted: Boolean) {
        if (activity.isPermissionGranted(cameraPermission)) {
            scannerView.cameraPermissionAccepted = true
        } else {
            val dialog = AlertDialog().apply {
                setTitle(getStringResource(activity, StringIds.cameraPermissionTitle))
                setText(getStringResource(activity, StringIds.cameraPermissionMessage))
                // When the permission can still be requested or a rationale applies, the confirm
                // button retries the request; otherwise it opens the app's settings page, where
                // the user can grant it by hand.
                if (activity.hasAllPermissionsOrRationale(cameraPermissions)) {
                    setConfirmButton(
                        getStringResource(activity, StringIds.requestPermissionButton),
                        ::retryPermissionRequest
                    )
                } else {
                    setConfirmButton(
                        getStringResource(activity, StringIds.openSettingsButton),
                        ::openAppSettings
                    )
                }
                setCancelButton(
                    getStringResource(activity, StringIds.cancelButton),
                    ::navigateBack
                )
            }
            // The view shows whatever dialog is assigned here, and onPause clears it again.
            scannerView.alertHandler = dialog
        }
    }

    private fun releaseLauncher() {
        cameraPermissionLauncher?.unregister()
        cameraPermissionLauncher = null
    }

    private fun retryPermissionRequest() {
        ensureCameraPermission()
    }

    private fun openAppSettings() {
        IntentUtils.openAppSettings(activity)
    }

    private fun navigateBack() { parentContainer?.pop() }

    private fun showCameraError(error: CameraErrorType) {
        // A missing camera gets a dialog that leaves the screen on OK. A startup failure offers
        // retry, which clears cameraError on the view, or cancel, which leaves the screen.
        when (error) {
            CameraErrorType.NoCameraAvailable -> {
                val dialogTitle = getStringResource(activity, StringIds.noCameraTitle)
                val dialogMessage = getStringResource(activity, StringIds.noCameraMessage)

                scannerView.alertHandler = AlertDialog.okDialog(
                    title = dialogTitle,
                    text = dialogMessage,
                    onOKClicked = ::navigateBackFromAlert
                )
            }

            CameraErrorType.CameraStartupError -> {
                val dialogTitle = getStringResource(activity, StringIds.cameraStartupErrorTitle)
                val dialogMessage = getStringResource(activity, StringIds.cameraStartupErrorMessage)

                scannerView.alertHandler = AlertDialog.retryCancelDialog(
                    title = dialogTitle,
                    text = dialogMessage,
                    onCancelClicked = ::navigateBackFromAlertSecond,
                    onRetryClicked = ::clearCameraError
                )
            }
        }
    }

    private fun clearCameraError(dialog: AlertDialog) {
        scannerView.cameraError = null
    }

    private fun navigateBackFromAlert(dialog: AlertDialog) { parentContainer?.pop() }
    private fun navigateBackFromAlertSecond(dialog: AlertDialog) { parentContainer?.pop() }

    private fun handleQrCodeFound(result: Result) {
        // Guards against the scanner reporting a code while another is being handled; such codes
        // are dropped, not queued.
        if (scannerView.processingQRCode) return

        scannerView.processingQRCode = true
        scannerView.loadingInOverlay = true

        val currentContext = context
        // Android 12 (S) and later get the vibrator through VibratorManager, while older versions
        // ask for Vibrator directly; either lookup may return null.
        val vibrator: Vibrator? = if (DeviceUtils.isAtLeastS()) {
            val manager = ContextCompat.getSystemService(currentContext, VibratorManager::class.java)
            manager?.defaultVibrator
        } else {
            ContextCompat.getSystemService(currentContext, Vibrator::class.java)
        }

        if (vibrator != null && vibrator.hasVibrator()) {
            // One 300 ms pulse at -1, the platform's default amplitude.
            vibrator.vibrate(VibrationEffect.createOneShot(300L, -1))
        }

        onQrCodeScanned(result)
    }

    private fun navigateBackOnClose() { parentContainer?.pop() }

    /**
     * Override to handle a successfully scanned QR code.
     * Called after processing state is set and vibration feedback is given.
     */
    abstract fun onQrCodeScanned(result: Result)

    override fun onResume() {
        super.onResume()
        // The camera may start only while resumed, and permission is checked on each resume
        // without a showing alert because it can be revoked while paused.
        scannerView.canStartCamera = true
        val handler = scannerView.alertHandler
        if (handler == null || !handler.isVisible()) {
            ensureCameraPermission()
        }
    }

    override fun onPause() {
        super.onPause()
        // Turning the camera off and dropping the alert on pause means the next resume re-checks
        // the permission from scratch.
        scannerView.canStartCamera = false
        scannerView.alertHandler = null
    }

    override fun dispatchStart() {
        super.dispatchStart()
        // dispatchStart keeps the camera off until dispatchResume turns it on, mirroring onResume.
        scannerView.canStartCamera = false
    }

    override fun dispatchResume() {
        super.dispatchResume()
        scannerView.canStartCamera = true
        val handler = scannerView.alertHandler
        if (handler == null || !handler.isVisible()) {
            ensureCameraPermission()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing here keeps a launcher registered mid-request from outliving the screen.
        releaseLauncher()
        pendingRequest?.cancel()
    }

    override fun createView(): BaseQRCodeScannerScreenView = scannerView
}
