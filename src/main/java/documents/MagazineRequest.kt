/*
 * Fetches the magazine InfoItem with a GET to the API's "magazine" path and reports the result to
 * one of two callbacks on Dispatchers.Main. Setup adds app-user and auth headers and an
 * unauthorized-response interceptor before sending. A parsed body goes to onSuccess. A body that
 * fails JSON parsing goes to onFailure with the HTTP status code, and an exception goes to
 * onFailure with -1.
 */
package documents

import app.core.AppConfig
import app.compose.extensions.awaitJsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ixvario.model.InfoItem
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException

class MagazineRequest(
    private val onSuccess: (InfoItem) -> Unit,
    private val onFailure: (Int) -> Unit)
: NetworkRequest() {

    /**
     * Transformers must be registered before execute(), because execute() sends the request at once;
     * constructing the object issues the call.
     */
    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }

    override fun buildRequest(): Request {
        return Request.Builder()
                .url(AppConfig.instance.urls.apiUrlWithPath("magazine"))
                .get()
                .build()
    }

    // Exceptions are reported with code -1
    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure(-1)
        }
    }

    override suspend fun handleResponse(response: Response) {
        try {
            // Only the callback is moved to Dispatchers.Main; reading and parsing run in whatever
            // context handleResponse is called in.
            val data = response.body!!.awaitJsonObject()
            val parsed = InfoItem(data)
            withContext(Dispatchers.Main) {
                onSuccess(parsed)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        withContext(Dispatchers.Main) {
            // Passes the raw HTTP status, for example 404, to the caller.
            onFailure(response.code)
        }
    }
}
