/*
 * Posts the email and data-usage consent as JSON to the activate-user API path and reports the
 * result through onSuccess or onFailure, switching to the main dispatcher first in each handler.
 * Constructing the object sends the request at once, because the init block calls execute() right
 * after adding the user header transformer. Failures without a server message pass an empty
 * string.
 */
package app.activateaccount

import app.compose.extensions.awaitJsonObjectOrNull
import app.compose.extensions.toRequestBody
import app.core.ApiConfig
import app.core.AppConfig
import app.network.HeaderInterceptors
import okhttp3.Response as ApiCall
import okhttp3.Request as RequestBuilder
import app.util.getStringOrNull
import app.util.jsonObjectOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONException
import org.json.JSONObject

class ActivateUserRequest(
    private val email : String,
    private val acceptedDataUsage: Boolean,
    private val onSuccess : ()->Unit,
    private val onFailure : (errorMessage: String)->Unit,
) : NetworkRequest() {

    init {
        // Must come before execute() so the header transformer is registered before the request
        // goes out.
        this.requestTransformers.add(
            HeaderInterceptors.appUserHeaderInterceptor(this.context)
        )
        execute()
    }


    override fun buildRequest(): RequestBuilder {
        val builder = RequestBuilder.Builder()

        val jsonObject : JSONObject = jsonObjectOf(
            "email" to email,
            "hasAcceptedDataUsage" to acceptedDataUsage
        )

        val url = AppConfig.instance.urls.apiUrlWithPath("activate-user")

        val body = jsonObject.toRequestBody()
        builder
            .url(url)
            .post(body)

        return builder.build()
    }

    override suspend fun handleException(exception: Exception) {
        withContext(Dispatchers.Main) {
            onFailure.invoke("")
        }
    }

    override suspend fun handleResponse(apiCall: ApiCall) {
        try {
            // Success needs no payload, so the body is only closed, which releases the connection.
            apiCall.body?.close()
            withContext(Dispatchers.Main) {
                onSuccess.invoke()
            }

        }
        catch (ex: JSONException) {
            ex.printStackTrace()
            handleErrorResponse(apiCall)
        }
    }

    override suspend fun handleErrorResponse(apiCall: ApiCall) {
        // Any null along this chain, such as no body or no "error" field, ends up as an empty
        // message below.
        val errorMessage = apiCall.body?.awaitJsonObjectOrNull()?.getStringOrNull("error")

        withContext(Dispatchers.Main) {
            onFailure.invoke(errorMessage ?: "")
        }
    }
}
