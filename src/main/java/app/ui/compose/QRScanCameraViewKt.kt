/*
 * Shows a camera preview for QR scanning, with a centred overlay image drawn on top. Frames go to
 * an image-analysis use case whose analyzer runs QrCodeAnalyzer on a single background thread and
 * reports each result to onFoundQRCode. resumed switches the camera on and off, and the thread is
 * shut down when the view leaves composition.
 */
package app.ui.compose

import androidx.camera.core.ImageAnalysis
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.main.Icons
import com.google.zxing.Result
import java.util.concurrent.Executors

@Composable
fun QRScanCameraView(
    resumed: Boolean,
    onFoundQRCode: (Result) -> Unit,
    onError: (CameraErrorType) -> Unit
) {
    // Remembered so recomposition keeps one analysis thread instead of creating a new executor
    // each time.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    // Built once per composition entry, so the analyzer keeps the onFoundQRCode lambda from the
    // first composition.
    val imageAnalysis = remember {
        ImageAnalysis.Builder().build().also {
            it.setAnalyzer(
                analysisExecutor,
                QrCodeAnalyzer { onFoundQRCode(it) }
            )
        }
    }

    // Keyed on Unit, so the disposal runs only when the view leaves composition, stopping the one
    // remembered executor.
    DisposableEffect(Unit) {
        onDispose {
            analysisExecutor.shutdown()
        }
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        CameraView(
            enabled = resumed,
            useCase = imageAnalysis,
            onError = onError
        )
        // Drawn after CameraView, so it sits above the preview.
        Image(
            painter = painterResource(id = Icons.qrScanOverlay),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 50.dp)
                .fillMaxWidth()
        )
    }
}
