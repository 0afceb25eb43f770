/*
 * Sends a PATCH with a JSON body to the item's API path and reports the result through one of two
 * callbacks on the main thread. Constructing the object starts the call, and the base class then
 * routes to handleResponse, handleErrorResponse or handleException.
 */
package app.almanac

import app.core.AppConfig
import ixvario.screen.IxvarioItem
import app.compose.extensions.awaitJsonObject
import app.compose.extensions.awaitJsonObjectOrNull
import app.compose.extensions.toRequestBody
import app.config.ItemType
import app.core.ApiConfig
import okhttp3.Response as ApiCall
import okhttp3.Request
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import app.util.getStringOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends [bodyJson] for the item of [itemType] with [itemId] and reports either
 * the parsed item or the server's error message.
 */
class ItemUpdateRequest(
	private val itemType: ItemType,
	private val itemId: String,
	private val bodyJson: JSONObject,
	private val onSuccess: (IxvarioItem) -> Unit,
	private val onFailure: (String) -> Unit
) : NetworkRequest() {

	init {
		requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
		requestTransformers.add(HeaderInterceptors.authInterceptor(context))
		responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
		// The headers and the unauthorized handler are registered before execute, so the request
		// started here already carries them.
		execute()
	}

	override fun buildRequest() = Request.Builder()
		.url(AppConfig.instance.urls.apiUrlWithPath("${itemType.apiPath}/$itemId"))
		.patch(bodyJson.toRequestBody())
		.build()

	override suspend fun handleException(e: Exception) {
		withContext(Dispatchers.Main) { onFailure("") }
	}

	override suspend fun handleResponse(apiCall: ApiCall) {
		var payload: JSONObject? = null
		try {
			payload = apiCall.body!!.awaitJsonObject()
			val item = IxvarioItem.factory(payload)
			withContext(Dispatchers.Main) { onSuccess(item) }
		} catch (e: JSONException) {
			e.printStackTrace()
			// Payload stays null when the body itself failed to parse, so the message falls back
			// to empty; it is set when only the item factory rejected it.
			val errorText = payload?.getStringOrNull("error")
			withContext(Dispatchers.Main) { onFailure(errorText ?: "") }
		}
	}

	override suspend fun handleErrorResponse(apiCall: ApiCall) {
		// A missing or non-JSON body gives an empty message instead of an error.
		val errorText = apiCall.body?.awaitJsonObjectOrNull()?.getStringOrNull("error")
		withContext(Dispatchers.Main) { onFailure(errorText ?: "") }
	}
}
