// Stands in for the camera in QR scanning: a QR code (a text from the stub backend's generate-QR endpoints) drawn
// with ZXing and handed to the app's own QR analyzer as one camera frame.
package stubs.host

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer

object QrCameraFrames {
    /**
     * Hands [analyzer] (the ImageAnalysis analyzer of the scan screen) frames that show [text] as a QR code, as a hand-held
     * camera does: the code a little turned from frame to frame. The reader misses about 1 in 100 codes drawn square.
     */
    fun scan(analyzer: ImageAnalysis.Analyzer, text: String, size: Int = 400) =
        listOf(0.0, 5.0, -5.0, 10.0, -10.0, 20.0).forEach { analyzer.analyze(frame(text, size, it)) }

    /** A YUV_420_888 frame whose luminance plane is [text] as a QR code on a white background, turned by [degrees]. */
    fun frame(text: String, size: Int = 400, degrees: Double = 0.0): ImageProxy {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val (cos, sin) = Math.toRadians(degrees).let { Math.cos(it) to Math.sin(it) }
        val y = ByteArray(size * size) { i ->
            val dx = i % size - size / 2.0
            val dy = i / size - size / 2.0
            val x = Math.floor(cos * dx + sin * dy + size / 2.0).toInt()
            val z = Math.floor(-sin * dx + cos * dy + size / 2.0).toInt()
            if (x in 0 until size && z in 0 until size && matrix[x, z]) 0 else 0xFF.toByte()
        }
        val chroma = ByteArray(size * size / 4) { 0x80.toByte() }
        val planes = arrayOf(plane(y, size), plane(chroma, size / 2), plane(chroma, size / 2))
        return object : ImageProxy {
            private var crop = Rect(0, 0, size, size)
            override fun close() {}
            override fun getCropRect() = crop
            override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, size, size) }
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getHeight() = size
            override fun getWidth() = size
            override fun getPlanes() = planes
            override fun getImageInfo(): ImageInfo = info
            override fun getImage(): Image? = null
        }
    }

    private fun plane(bytes: ByteArray, rowStride: Int) = object : ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    private val info = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = System.nanoTime()
        override fun getRotationDegrees() = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }
}
