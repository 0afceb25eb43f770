package app.qrscan

import com.google.zxing.Result

/**
 * Function reference that passes a found QR code to [QrCodeScannerScreen].
 */
class FoundQrCodeReference(private val screen: QrCodeScannerScreen) : Function1<Result, Unit> {
    fun invokeOnFoundQrCode(p0: Result) {
        screen.dispatchQrCode(p0)
    }
    /**
     * Callers see a plain function, and each call forwards the result to dispatchQrCode.
     */
    override fun invoke(p0: Result) = this.invokeOnFoundQrCode(p0)
}
