/*
 * Acts as a CameraX analyzer that looks for QR codes in camera frames. For each frame in a YUV
 * format, it copies the luminance plane, binarizes it and decodes it with a shared ZXing reader.
 * Each decoded Result goes to the callback.
 */
package app.ui.compose

import android.graphics.ImageFormat
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import java.nio.Buffer
import java.nio.ByteBuffer

internal class QrCodeAnalyzer(
    private val onQrCodesDetected: (Result) -> Unit
) : ImageAnalysis.Analyzer {

    /**
     * The reader is built once and reused for every frame. The hint limits decoding to QR codes.
     */
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)
            )
        )
    }

    /**
     * The buffer is rewound to position 0 first, so the copy covers the whole plane even if it was
     * partly read before.
     */
    private fun ByteBuffer.toByteArray(): ByteArray {
        (this as Buffer).rewind()
        return ByteArray(remaining()).also {
            get(it)
        }
    }

    override fun analyze(image: ImageProxy) {
        // Only plane 0 is used, which is the Y plane in these three formats. Frames in any other
        // format are closed without decoding.
        if (image.format == ImageFormat.YUV_420_888 || image.format == ImageFormat.YUV_422_888 || image.format == ImageFormat.YUV_444_888) {
            val byteBuffer = image.planes[0].buffer
            val yData = byteBuffer.toByteArray()
            // The rowStride is used as the data width, so padding at the end of each row falls
            // outside the crop. For example, with width 640 and rowStride 704, each row uses the
            // first 640 of its 704 bytes.
            val source = PlanarYUVLuminanceSource(
                yData,
                image.planes[0].rowStride,
                image.height,
                0,
                0,
                image.width,
                image.height,
                false
            )
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            try {
                // Matches are not deduplicated, so a code that stays in view calls the callback
                // once for each frame that decodes.
                val result = reader.decode(bitmap)
                onQrCodesDetected(result)
            } catch (e: NotFoundException) {
                // No QR code in this frame
            }
        }
        // Closing hands the frame back to CameraX, which does not deliver the next frame until
        // this one is closed.
        image.close()
    }
}
