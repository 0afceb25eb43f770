/*
 * Sends one approve-or-reject review for a change request and reports the outcome through
 * callbacks on the main thread. The constructor both configures and starts the request: header and
 * auth transformers plus an unauthorized-response interceptor are added, then execute() runs, so
 * creating an instance is enough to send it. A parsed response body goes to onSuccess; exceptions,
 * error responses and empty or malformed bodies all end in onFailure.
 */
package app.ixvario.changerequests

import app.core.AppConfig
import app.compose.extensions.awaitJsonObject
import app.compose.extensions.toRequestBody
import okhttp3.Response as ApiCall
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ixvario.model.IxvarioItemChangeRequest
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONException
import util.jsonObjectOf

class ReviewChangeRequest(id : String,
                          approved : Boolean,
                          private val onSuccess: (IxvarioItemChangeRequest) -> Unit,
                          private val onFailure : () -> Unit) : NetworkRequest() {

    /**
     * Kept from the constructor so buildRequest can read them when the request is built.
     */
    private val id = id
    private val approved = approved

    init {
        // Transformers are registered before execute() so they apply to this request.
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }


    override fun buildRequest(): Request
        {
            // POSTs a JSON body holding the id and a status; for example approved = true sends the
            // Approved status's apiType to ixvarioItemUserChangeRequests/<id>/review.
            return Request.Builder()
                .url(AppConfig.instance.urls.apiUrlWithPath("ixvarioItemUserChangeRequests/$id/review"))
                .post(
                    jsonObjectOf(
                        "id" to id,
                        "status" to if (approved) IxvarioItemChangeRequest.ChangeStatus.Approved.apiType else IxvarioItemChangeRequest.ChangeStatus.Rejected.apiType
                    ).toRequestBody()
                )
                .build()
        }

    override suspend fun handleException(e: Exception) {
        // Every exception maps to the same failure callback, switched to the main thread.
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(response: ApiCall) {
        try {
            // A missing body is thrown as a JSONException so it takes the same path as malformed
            // JSON.
            val body = response.body?.awaitJsonObject() ?: throw JSONException("Empty body")
            val item = IxvarioItemChangeRequest.fromJson(body)
            withContext(Dispatchers.Main) {
                onSuccess(item)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Parse failures are handled as error responses, which end in onFailure.
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: ApiCall) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }
}
