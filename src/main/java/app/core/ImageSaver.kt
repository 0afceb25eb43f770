/*
 * Downloads an image with Coil, bypassing both caches, and writes it as a JPEG at quality 90 to a
 * file or a content Uri. Each save runs loadBitmap first and opens the output only afterwards,
 * then hands the stream to writeBitmap and closes it in a finally block. writeBitmap moves the
 * blocking compress call onto the IO dispatcher and resumes the caller when it ends, and
 * cancelling the caller closes the stream.
 */
package app.core

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import app.util.closeQuietly
import coil3.ImageLoader
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.toBitmap
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class ImageSaver {
    suspend fun saveImageToFile(context: Context, url: String, file: File): File {
        val bitmap: Bitmap = loadBitmap(context, url)
        // The stream is opened only after a successful load, so a failed download leaves an
        // existing file untouched.
        val os = FileOutputStream(file)

        try {
            writeBitmap(bitmap, os)
        } finally {
            os.closeQuietly()
        }

        return file
    }

    suspend fun saveImageToUri(context: Context, url: String, uri: Uri) {
        val bitmap: Bitmap = loadBitmap(context, url)
        // The resolver can return null here, and writeBitmap then fails with IllegalStateException
        // instead of writing.
        val os = context.contentResolver.openOutputStream(uri)

        try {
            writeBitmap(bitmap, os)
        } finally {
            os.closeQuietly()
        }
    }

    suspend fun loadBitmap(context: Context, url: String): Bitmap {
        val imageRequest = ImageRequest.Builder(context)
            .data(url)
            .build()

        // Loading the image without using the memory or disk cache
        val loader = ImageLoader.Builder(context)
            .memoryCachePolicy(CachePolicy.DISABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()

        val drawable = loader.execute(imageRequest).image
        // Coil's execute reports failures as a result rather than throwing, so an error with no
        // image surfaces here as IllegalStateException.
        return drawable?.toBitmap() ?: throw IllegalStateException("Drawable should not be null")
    }

    suspend fun writeBitmap(bitmap: Bitmap, os: OutputStream?): Unit = coroutineScope {
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                os?.closeQuietly()
            }

            launch(Dispatchers.IO) {
                if (os != null) {
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os)
                        continuation.resume(Unit)
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                    }
                } else {
                    continuation.resumeWithException(IllegalStateException("FileOutputStream should not be null right now"))
                }
            }
        }
    }
}
