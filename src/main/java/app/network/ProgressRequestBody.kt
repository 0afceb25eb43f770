/*
 * Streams a file into an OkHttp request body in chunks of up to 8192 bytes and reports the share
 * sent after each chunk is written to the sink.
 */
package app.network

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

/** [file] as a request body of [mimeType]; [onProgress] gets the share written so far (0..1) while it is sent. */
class ProgressRequestBody(
    private val file: File,
    private val onProgress: (Float) -> Unit,
    private val mimeType: String,
) : RequestBody() {

    override fun contentType() = mimeType.toMediaTypeOrNull()

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        file.source().use { source ->
            val buffer = Buffer()
            while (true) {
                // read returns -1 at the end of the file; otherwise exactly the bytes it read are
                // written on.
                val read = source.read(buffer, 8192)
                if (read == -1L) break
                sink.write(buffer, read)
                written += read
                // Worked example: a 20000-byte file reports about 0.41, 0.82 and 1.0. An empty
                // file reports nothing, because a total of 0 skips the division.
                if (total > 0) onProgress(written.toFloat() / total)
            }
        }
    }
}
