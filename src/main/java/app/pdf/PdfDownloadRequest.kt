/*
 * Downloads a PDF from a URL into a temporary file and reports the outcome through callbacks run
 * on the main thread. The constructor starts the request itself, adding the app user and auth
 * header transformers first when withAuth is set. A successful response is streamed into a new
 * temp file, which is handed to onSuccess. Error responses and exceptions both end in onFailure,
 * with no detail passed on.
 */
package app.pdf

import app.network.HeaderInterceptors
import app.util.closeQuietly
import app.util.copyTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response as ApiCall
import okhttp3.Request as RequestBuilder
import nl.fentevex.base.networking.requests.NetworkRequest
import java.io.File
import java.io.FileOutputStream

/**
 * Download PDF request
 */
class PdfDownloadRequest(
    private val pdfUrl: String,
    withAuth: Boolean,
    private val onSuccess: (file: File) -> Unit,
    private val onFailure: () -> Unit,
) : NetworkRequest() {

    /**
     * The transformers are added before execute() so that the authenticated request goes out with
     * its headers; because execute() runs here, creating the object is enough to start the
     * download.
     */
    init {
        if (withAuth) {
            requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
            requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        }
        execute()
    }

    override suspend fun handleResponse(apiCall: ApiCall) {
        val file = downloadToTempFile(apiCall)

        withContext(Dispatchers.Main) {
            onSuccess(file)
        }
    }

    override suspend fun handleErrorResponse(apiCall: ApiCall) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleException(exception: Exception){
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override fun buildRequest(): RequestBuilder {
        return RequestBuilder.Builder().url(pdfUrl).build()
    }

    /**
     * If copying fails, the partly written temp file is deleted and the exception is rethrown.
     * Both streams are closed whether the copy succeeds or fails.
     */
    private suspend fun downloadToTempFile(@Suppress("BlockingMethodInNonBlockingContext") apiCall: ApiCall): File {
        // Create temp file
        val tempFile = File.createTempFile("tmp", null)

        // Throws NullPointerException when the response has no body.
        val response = apiCall.body!!
        val inputStream = response.byteStream()
        val fos = FileOutputStream(tempFile)

        try {
            inputStream.copyTo(fos)
        } catch (e: Exception) {
            e.printStackTrace()
            tempFile.delete()
            throw e
        } finally {
            inputStream.closeQuietly()
            fos.closeQuietly()
        }

        return tempFile
    }
}
