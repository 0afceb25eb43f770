/*
 * Fetches a single banner from the "mapBanner" API path with a GET request, and reports the
 * outcome through two callbacks on the main dispatcher. Construction registers the app user and
 * auth headers and an unauthorized-response interceptor, then starts the request straight away. A
 * parsed body becomes a ThumbnailImage for onSuccess. A JSON parse error or an error status goes
 * to the error handler, where 404 means "no banner".
 */
package nl.fentevex.base.networking.requests

import app.compose.extensions.awaitJsonObject
import app.core.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ixvario.model.ThumbnailImage
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException

class BannerRequest2(
    private val onSuccess: (ThumbnailImage?) -> Unit,
    private val onFailure: () -> Unit,
) : NetworkRequest() {

    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))

        // Runs last in init, so all three transformers are registered before execute() is called.
        execute()
    }

    override fun buildRequest(): Request =
        Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("mapBanner"))
            .get()
            .build()


    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure.invoke()
        }
    }

    override suspend fun handleResponse(call: Response) {
        try {
            val response = call.body
            val jsonObject = response!!.awaitJsonObject()
            withContext(Dispatchers.Main) {
                onSuccess.invoke(ThumbnailImage(jsonObject))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // The parse failure is routed by the response's own status code, so a 200 with
            // malformed JSON reaches onFailure, not onSuccess(null).
            handleErrorResponse(call)
        }
    }

    override suspend fun handleErrorResponse(call: Response) {
        withContext(Dispatchers.Main) {
            when (call.code) {
                // A 404 is reported as a success without a banner
                404 -> onSuccess.invoke(null)
                else -> onFailure.invoke()
            }
        }
    }
}
