package app.qrscan

import app.ui.compose.CameraErrorType

/**
 * Function reference that passes a camera error to [QrCodeScannerScreen].
 */
class CameraErrorReference(private val screen: QrCodeScannerScreen) : Function1<CameraErrorType, Unit> {
    fun invokeOnCameraError(p0: CameraErrorType) {
        screen.dispatchCameraError(p0)
    }
    /**
     * Callers see a plain function, and each error is forwarded to dispatchCameraError.
     */
    override fun invoke(p0: CameraErrorType) = this.invokeOnCameraError(p0)
}
