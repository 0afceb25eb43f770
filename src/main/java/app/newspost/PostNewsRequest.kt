/*
 * Sends a news item to the news API as a multipart form POST and reports the result through two
 * callbacks. Creating the object is enough to send it: the init block adds header and
 * unauthorized-response transformers to the NetworkRequest base and then calls execute. The base
 * class calls back into buildRequest and the handle methods. Every outcome switches to the main
 * dispatcher before it runs onSuccess or onFailure, so callers can update UI directly.
 */
package app.newspost

import app.core.AppConfig
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONException
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class PostNewsRequest(
    private val title: String,
    private val publicationDate: LocalDate?,
    private val images: List<ImagePickerImage>,
    private val text: String,
    private val onSuccess: (() -> Unit),
    private val onFailure: (() -> Unit)
) : NetworkRequest() {
    /**
     * The transformers have to be added before execute so that they apply to this request.
     */
    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))

        execute()
    }

    override fun buildRequest(): Request {
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
        requestBody.addFormDataPart("title", title)
        // A null date leaves this part out entirely; otherwise the date is sent as a zero-padded
        // year-month-day string.
        if(publicationDate != null) {
            requestBody.addFormDataPart(
                "publicationDate",
                publicationDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            )
        }
        requestBody.addFormDataPart("text", text)

        // Only locally picked images are uploaded as files
        for((i, image) in images.filterIsInstance<LocalImagePickerImage>().withIndex()) {
            val file = image.file
            // Indices count only local images, so one remote image followed by two local ones
            // gives parts image0 and image1. Each part is sent as JPEG under the file's own name.
            requestBody.addFormDataPart("image"+i, file.name, file.asRequestBody("image/jpeg".toMediaType()))
        }

        val body = requestBody.build()

        return Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("news"))
            .post(body)
            .build()
    }

    /**
     * A thrown exception and an error response both end in onFailure.
     */
    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
        onFailure()
        }
    }

    /**
     * The response body is never read here, so any response passed to this method counts as
     * success.
     */
    override suspend fun handleResponse(response: Response) {
        try {
            withContext(Dispatchers.Main) {
            onSuccess()
            }
        }
        catch(e: JSONException) {
            e.printStackTrace()

            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        withContext(Dispatchers.Main) {
        onFailure()
        }
    }
}
