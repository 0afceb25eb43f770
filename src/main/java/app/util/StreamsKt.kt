/*
 * A close that swallows IOException, and a suspending stream copy that stops early once its
 * coroutine is no longer active.
 */
package app.util

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * A null receiver does nothing, and exceptions other than IOException still propagate.
 */
fun Closeable?.closeQuietly() {
    try {
        this?.close()
    } catch (e: IOException) {
    }
}

/**
 * Returns the bytes written, without flushing or closing either stream. With 20,000 bytes and the
 * default buffer, reads of 8,192, 8,192 and 3,616 come before end of stream.
 */
suspend fun InputStream.copyTo(output: OutputStream, bufferSize: Int = 8_192): Long {
    val scope = currentCoroutineContext()
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    // Stops copying as soon as the calling scope is no longer active
    while (bytes >= 0 && scope.isActive) {
        output.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}
