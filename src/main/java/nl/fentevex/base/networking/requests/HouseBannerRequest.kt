/*
 * Fetches the house banner with an authenticated GET and reports the outcome on the main thread as
 * an ImageAsset, as null, or as a failure. The constructor adds the header and unauthorized
 * interceptors and then starts the call, so creating the object is enough to send it. A parsed
 * body goes to onSuccess. JSON parse errors and error responses both go through
 * handleErrorResponse, where a 404 becomes onSuccess(null) and any other code becomes onFailure.
 */
package nl.fentevex.base.networking.requests

import okhttp3.Response as ApiCall
import okhttp3.Request as RequestBuilder
import app.ixvario.model.ImageAsset
import app.compose.extensions.awaitJsonObject
import core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import java.net.HttpURLConnection

class HouseBannerRequest(
    private val onSuccess: (ImageAsset?) -> Unit,
    private val onFailure: () -> Unit
) : NetworkRequest() {

    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        // Transformers are added before execute() so they are in place when the request starts.
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }

    override fun buildRequest() = RequestBuilder.Builder()
        .url(AppConfig.instance.urls.apiUrlWithPath("houseBanner"))
        .get()
        .build()

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(response: ApiCall) {
        try {
            val json = response.body!!.awaitJsonObject()
            withContext(Dispatchers.Main) {
                onSuccess(ImageAsset(json))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // A body that fails to parse usually arrives with a 2xx code, so it ends in onFailure
            // rather than onSuccess(null).
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: ApiCall) {
        withContext(Dispatchers.Main) {
            // A missing banner is reported as success without content
            if (response.code == HttpURLConnection.HTTP_NOT_FOUND) {
                onSuccess(null)
            } else {
                onFailure()
            }
        }
    }
}
