/*
 * Fetches a JSON object with a GET to the subclass's endpoint and passes the parsed value or an
 * error to the two callbacks on the main dispatcher. The header and unauthorized interceptors are
 * registered as transformers, which NetworkRequest.execute applies in registration order. A body
 * that fails to parse is sent down the error path, and a 404 becomes onSuccess(null).
 */
package nl.fentevex.base.networking.requests

import app.compose.extensions.awaitJsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

abstract class JsonRequest<T>(
    protected val onSuccess: (T?) -> Unit,
    protected val onFailure: (String, Int?) -> Unit
) : NetworkRequest() {

    protected abstract val endpoint: String

    /**
     * The transformer lists are superclass properties, so they already exist when this block runs.
     */
    init {
        requestTransformers += HeaderInterceptors.appUserHeaderInterceptor(context)
        requestTransformers += HeaderInterceptors.authInterceptor(context)

        responseTransformers += UnauthorizedInterceptor.interceptor(context)
    }

    override fun buildRequest(): Request {
        return Request.Builder()
            .url(endpoint)
            .get()
            .build()
    }

    protected abstract fun parseResponse(json: JSONObject): T

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            // A null code marks a local failure, so callers can tell it apart from server
            // failures, which always carry the HTTP code.
            onFailure("Request local failure: " + e.localizedMessage, null)
        }
    }

    override suspend fun handleResponse(response: Response) {
        try {
            // This is non-null because isSuccessful requires body != null, so an override that
            // drops that check breaks this line.
            val json = response.body!!.awaitJsonObject()
            val data = parseResponse(json)

            withContext(Dispatchers.Main) {
                onSuccess(data)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // The status here is still successful, so a 200 with a malformed body reaches
            // onFailure with code 200; exceptions other than JSONException propagate to execute
            // and end in handleException.
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        withContext(Dispatchers.Main) {
            val responseCode = response.code

            // A missing resource is reported as a success without data
            if (responseCode == 404)
                onSuccess(null)
            else
                onFailure(
                    "Request server failure: " + response.networkResponse?.message,
                    responseCode
                )
        }
    }
}
