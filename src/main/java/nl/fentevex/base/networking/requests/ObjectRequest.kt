/*
 * Fetches a single JSON object with a GET to the subclass's url, turns it into T through the
 * subclass's parseResponse and hands the result to onSuccess on the main dispatcher. A body that
 * fails to parse goes to handleErrorResponse. That method prefers a server "errorMessage" for
 * onServerError and otherwise calls onFailure with the HTTP code. Exceptions passed to
 * handleException reach onFailure with a null code.
 */
package nl.fentevex.base.networking.requests

import app.compose.extensions.awaitJsonObject
import app.compose.extensions.awaitJsonObjectOrNull
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import okhttp3.Response as ApiCall
import okhttp3.Request as RequestBuilder
import app.util.getStringOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

abstract class ObjectRequest<T>(
    protected val onSuccess: (T) -> Unit,
    protected val onFailure: (String, Int?) -> Unit,
    protected val onServerError: ((String, Int?) -> Unit)? = null
) : NetworkRequest() {

    protected abstract val url: String

    /**
     * Registers the app user and auth request transformers, in that order, plus the unauthorized
     * response transformer, on every instance.
     */
    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
    }

    override suspend fun handleResponse(response: ApiCall) {
        try {
            val json = response.body!!.awaitJsonObject()
            val obj = parseResponse(json)
            withContext(Dispatchers.Main) { onSuccess.invoke(obj) }
        } catch (e: JSONException) {
            e.printStackTrace()
            handleErrorResponse(response)
        }
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            // A null code marks a failure where there is no HTTP response to report.
            onFailure.invoke("Request local failure: ${e.localizedMessage}", null)
        }
    }

    override suspend fun handleErrorResponse(response: ApiCall) {
        // A server-provided "errorMessage" goes to onServerError; everything else falls back to onFailure.
        if (onServerError != null) {
            // A missing body, a body that is not a JSON object, or an absent key all give null
            // here, so the call falls through to onFailure.
            val errorMessage = response.body?.awaitJsonObjectOrNull()?.getStringOrNull("errorMessage")
            if (errorMessage != null) {
                withContext(Dispatchers.Main) { onServerError.invoke(errorMessage, response.code) }
                return
            }
        }
        withContext(Dispatchers.Main) {
            onFailure.invoke("Request server failure: ${response.networkResponse?.message}", response.code)
        }
    }

    @Throws(JSONException::class)
    protected abstract fun parseResponse(jsonObject: JSONObject): T

    override fun buildRequest(): RequestBuilder =
        RequestBuilder.Builder().url(url).get().build()

}
