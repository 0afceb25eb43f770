/*
 * POSTs a JSON array to the API's "groups" path and reports the outcome through two callbacks on
 * the main dispatcher. The constructor adds header transformers and an unauthorized-response
 * interceptor, then calls execute, so creating an instance sends it. A handled response leads to
 * onSuccess, while error responses and exceptions lead to onFailure.
 */
package app.groupedit

import app.compose.extensions.toRequestBody
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException

class SaveGroupsRequest(
    private val bodyJson: JSONArray,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit

) : NetworkRequest() {

    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))

        // Transformers are added before execute so that they apply to this request.
        execute()
    }

    override fun buildRequest(): Request {

        val requestBody = bodyJson.toRequestBody()

        return Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("groups"))
            .post(requestBody)
            .build()
    }

    override suspend fun handleResponse(response: Response) {
        // The response body is not read. Only a JSONException thrown from within onSuccess is
        // turned into onFailure.
        try {

            withContext(Dispatchers.Main) {
                onSuccess()
            }

        } catch (e: JSONException) {

            e.printStackTrace()
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: Response) {

        // Callers change UI state in these callbacks, so each one is switched to the main
        // dispatcher.
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleException(e: Exception) {

        withContext(Dispatchers.Main) {
            onFailure()
        }
    }
}
