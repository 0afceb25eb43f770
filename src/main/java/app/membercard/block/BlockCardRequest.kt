/*
 * Blocks a member card by POSTing an empty JSON object to the current user's card block path. A
 * successful body is parsed into a CardItem. Each outcome reaches the caller on the main
 * dispatcher: onSuccess with the parsed card, or onFailure for an exception, an error response or
 * unparsable JSON. Constructing an instance starts the request, because init registers the header
 * and unauthorized transformers and then calls execute().
 */
package app.membercard.block

import app.compose.extensions.awaitJsonObject
import app.compose.extensions.toRequestBody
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
import org.json.JSONObject
import wallet.CardItem

class BlockCardRequest(
    private val cardNumber: String,
    private val onSuccess: (CardItem) -> Unit,
    private val onFailure: () -> Unit,
) : NetworkRequest() {

    // ------------------------------------------------------
    // region: Request building
    // ------------------------------------------------------

    override fun buildRequest(): RequestBuilder {
        return RequestBuilder.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("users/me/cards/$cardNumber/block"))
            .post(JSONObject().toRequestBody())
            .build()
    }

    // endregion

    // ------------------------------------------------------
    // region: Response handling
    // ------------------------------------------------------

    override suspend fun handleException(e: Exception) = withContext(Dispatchers.Main) {
        // Switches to the main dispatcher so the caller can update UI from onFailure.
        onFailure()
    }

    override suspend fun handleResponse(apiCall: ApiCall) {
        try {
            // Reads the whole response body as a JSON object; a malformed body throws
            // JSONException.
            val item = apiCall.body!!.awaitJsonObject()
            val card = CardItem(item)
            // Parsing stays off the main thread and only the callback hops to Main.
            withContext(Dispatchers.Main) {
                onSuccess(card)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            // A body that cannot be parsed is routed through the error path, so the caller sees
            // onFailure rather than a crash.
            handleErrorResponse(apiCall)
        }
    }

    override suspend fun handleErrorResponse(apiCall: ApiCall) = withContext(Dispatchers.Main) {
        onFailure()
    }

    // endregion

    // ------------------------------------------------------
    // region: Initialization
    // ------------------------------------------------------

    init {
        // Transformers must be added before execute() below, since the request starts within this
        // init block.
        requestTransformers += HeaderInterceptors.appUserHeaderInterceptor(context)
        requestTransformers += HeaderInterceptors.authInterceptor(context)
        responseTransformers += UnauthorizedInterceptor.interceptor(context)
        execute()
    }

    // endregion
}
