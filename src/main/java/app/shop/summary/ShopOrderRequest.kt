/*
 * Sends a shop order to the API as a JSON POST and reports the outcome through two callbacks,
 * which are always run on the main dispatcher. Building an instance is enough to send it, because
 * the init block registers the header and unauthorized-response transformers and then calls
 * execute(). buildRequest posts the body from createPayload to the path for the given shop type.
 * Each of handleResponse, handleErrorResponse and handleException ends in onSuccess or onFailure.
 */
package app.shop.summary

import app.core.AppConfig
import app.compose.extensions.awaitJsonObjectOrNull
import app.compose.extensions.toRequestBody
import app.core.ApiConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import app.shop.ShopOrder
import app.shop.ShopType
import app.util.getStringOrNull
import app.util.jsonObjectOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import wallet.CardItem

class ShopOrderRequest(
    private val shopType: ShopType,
    private val shopOrder: ShopOrder,
    private val termsAccepted: Boolean,
    private val memberCard: CardItem?,
    private val onSuccess: () -> Unit,
    private val onFailure: (String) -> Unit
) : NetworkRequest() {

    override fun buildRequest(): Request {
        val payload = createPayload(shopOrder)
        return Request
            .Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath(shopType.path()))
            .post(payload.toRequestBody())
            .build()
    }

    private fun createPayload(shopOrder: ShopOrder): JSONObject {
        return jsonObjectOf(
            "items" to JSONArray(shopOrder.items.filter { it.quantity > 0 }.map {
                jsonObjectOf(
                    "id" to it.offer.id,
                    "quantity" to it.quantity
                )
            }),
            "termsAccepted" to termsAccepted,
            "memberCardNumber" to memberCard?.cardNumber
        )
    }

    override suspend fun handleException(exception: Exception) {
        withContext(Dispatchers.Main) {
            // Exceptions report an empty message, so callers get "" rather than a reason.
            onFailure("")
        }
    }

    override suspend fun handleResponse(response: Response) {
        // Only a JSONException thrown from onSuccess is caught here, and it turns the response
        // into an error path through handleErrorResponse.
        try {
            withContext(Dispatchers.Main) {
                onSuccess()
            }
        } catch (exception: JSONException) {
            exception.printStackTrace()
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        // Falls back to "" when the body is missing, is not a JSON object, or has no "message"
        // field.
        val message = response.body?.awaitJsonObjectOrNull()?.getStringOrNull("message")
        withContext(Dispatchers.Main) {
            onFailure(message ?: "")
        }
    }

    /**
     * The init block runs after the constructor properties are assigned, so execute() sees the
     * order and callbacks, and the transformers are added before it is called.
     */
    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }
}
