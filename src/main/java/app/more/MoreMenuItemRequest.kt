/*
 * Fetches one more-menu item by id with a GET to the "moremenu/<id>" API path and hands the parsed
 * item, or a failure, to the constructor callbacks on the main dispatcher. Building the object is
 * enough to send the request, because the init block attaches the user header, auth and
 * unauthorized transformers and then calls execute(). A JSON parse error takes the same failure
 * route as an error response, so callers only ever see onSuccess or onFailure.
 */
package app.more

import app.compose.extensions.awaitJsonObject
import app.core.ApiConfig
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response as ApiCall
import okhttp3.Request as RequestBuilder
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONException

class MoreMenuItemRequest(
    private val id: String,
    private val onSuccess: (MoreMenuItem) -> Unit,
    private val onFailure: () -> Unit
) : NetworkRequest() {

    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        // execute() comes after the transformers are added so they are already registered when the
        // request is built.
        execute()
    }

    override fun buildRequest(): RequestBuilder {
        return RequestBuilder.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("moremenu/$id"))
            .get()
            .build()
    }

    override suspend fun handleResponse(response: ApiCall) {
        try {
            val json = response.body!!.awaitJsonObject()
            val item = MoreMenuItem(json)
            // The callback is switched to Dispatchers.Main because handleResponse is a suspend
            // function that may run elsewhere, and callers update UI in it.
            withContext(Dispatchers.Main) {
                onSuccess(item)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // A body that fails to parse is treated as an error response, so onFailure runs.
            handleErrorResponse(response)
        }
    }

    override suspend fun handleException(exception: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleErrorResponse(response: ApiCall) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }
}
