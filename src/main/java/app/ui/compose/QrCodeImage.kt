/*
 * Renders a QR code for a string and shows a progress spinner until the image is ready.
 * rememberQRBitmap keeps the result in remembered state. Each time the text changes, it starts a
 * background coroutine that encodes the text with ZXing and paints a 1000×1000 black-and-white
 * bitmap pixel by pixel. Disposing the effect cancels that work, clears the state and recycles the
 * finished bitmap.
 */
package app.ui.compose

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ui.theme.AppTheme
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@Composable
fun QRCodeImage(
    text: String,
    modifier: Modifier = Modifier,
) {
    val bitmap = rememberQRBitmap(text)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // A null state means encoding is still running or has failed, and in both cases the
        // spinner is shown.
        bitmap.value?.let { image -> Image(bitmap = image, null, Modifier.fillMaxSize()) }
            ?: CircularProgressIndicator(color = AppTheme.colors.primary)
    }
}

@Composable
fun rememberQRBitmap(text: String): MutableState<ImageBitmap?> {
    val bitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    val coroutineScope = rememberCoroutineScope()

    DisposableEffect(text) {
        // Drops the previous text's image so the spinner shows while the new code is built.
        bitmap.value = null
        var bitmapRef: Bitmap? = null

        // Runs on Dispatchers.Default, so the 1000 × 1000 = 1,000,000 setPixel calls stay off the
        // main thread.
        val job = coroutineScope.launch(Dispatchers.Default) {
            var qrBitmap: Bitmap? = null
            try {
                val qrCodeWriter = QRCodeWriter()
                val size = 1000
                val bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, size, size)
                // Once the job is cancelled, each ensureActive throws a CancellationException,
                // which the catch below handles by recycling any partly painted bitmap.
                ensureActive()

                qrBitmap = Bitmap.createBitmap(
                    size,
                    size,
                    Bitmap.Config.RGB_565
                )

                ensureActive()

                for (x in 0 until size) {
                    ensureActive()
                    for (y in 0 until size) {
                        ensureActive()
                        qrBitmap.setPixel(
                            x,
                            y,
                            if (bitMatrix[x, y]) 0xff000000.toInt() else 0xffffffff.toInt(),
                        )
                    }
                }

                ensureActive()
                // Held in the effect's scope so that onDispose can recycle it later.
                bitmapRef = qrBitmap
                bitmap.value = qrBitmap.asImageBitmap()
            } catch (_: Exception) {
                qrBitmap?.recycle()
            }
        }
        onDispose {
            job.cancel()

            // Release the generated bitmap and clear the state
            bitmap.value = null
            // The state is cleared first, so the composable stops referencing the bitmap before it
            // is recycled.
            bitmapRef?.recycle()
            bitmapRef = null
        }
    }

    return bitmap
}
