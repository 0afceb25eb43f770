/*
 * Uploads an image file as a multipart POST to an item's image endpoint and reports the result
 * through callbacks. Building the object registers the auth, app-user and unauthorized-response
 * transformers and then starts the request at once. A body parsed into an IxvarioItem goes to
 * onSuccess on the main dispatcher. A JSON parse failure, an error response or an exception each
 * end in onFailure on the main dispatcher.
 */
package app.almanac

import app.core.AppConfig
import ixvario.screen.IxvarioItem
import app.compose.extensions.awaitJsonObject
import app.config.ItemType
import app.core.ApiConfig
import app.network.HeaderInterceptors
import app.network.ProgressRequestBody
import app.network.UnauthorizedInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import java.io.File

class PhotoUploadRequest(
    private val itemType: ItemType,
    private val itemId: String,
    private val image: File,
    private val callbackProgress: (Float) -> Unit = { /* ignore progress */ },
    private val onSuccess: (IxvarioItem) -> Unit,
    private val onFailure: () -> Unit
) : NetworkRequest() {

    override fun buildRequest(): Request {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("image", "photo.jpg",
                ProgressRequestBody(
                    image,
                    { callbackProgress(it) },
                    "image/jpeg"
                )
            )
            .build()
        // The path is the item type's apiPath, then the id, then image; for example, apiPath items
        // and id 7 give items/7/image.
        return Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("${itemType.apiPath}/$itemId/image"))
            .post(body)
            .build()
    }

    init {
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        // execute comes last, so both transformer lists are filled before the request starts.
        execute()
    }

    override suspend fun handleException(exception: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(response: Response) {
        try {
            val item = IxvarioItem.create(response.body!!.awaitJsonObject())

            withContext(Dispatchers.Main) {
                onSuccess(item)
            }
        } catch (e: JSONException) {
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
