package app.forms3

import app.core.AppConfig
import app.compose.extensions.awaitJsonObject
import app.compose.extensions.awaitJsonObjectOrNull
import app.compose.extensions.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ixvario.model.UserProfile
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import util.getStringOrNull

/**
 * Updates the current user's profile fields on the server.
 *
 * The request body is the given [bodyJson].
 *
 * ## Response handling
 * - On success: the body is parsed into a [UserProfile].
 *   A [JSONException] while parsing is treated as an error response.
 * - On error: [handleErrorResponse] passes the `error` field of the body to [onFailure].
 *
 * @param bodyJson        JSON body of the request.
 * @param onSuccess       Called on the main thread with the updated [UserProfile] on success.
 * @param onFailure       Called on the main thread with the error message, or an empty string, on failure.
 */
class UserUpdateRequest(
    private val bodyJson: JSONObject,
    private val onSuccess: (UserProfile) -> Unit,
    private val onFailure: (String) -> Unit
) : NetworkRequest() {

    /**
     * Building this object starts the update. Headers and the 401 handler must be added before
     * execute() to apply to the request.
     */
    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }

    override fun buildRequest(): Request =
        Request.Builder()
            .url(AppConfig.instance.urls.apiGeneralUrlWithPath("userupdate"))
            .post(bodyJson.toRequestBody())
            .build()

    /**
     * A thrown exception gives no message, so onFailure gets "", the same value as an error body
     * with no "error" field.
     */
    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) { onFailure("") }
    }

    override suspend fun handleResponse(response: Response) {
        var json: JSONObject? = null
        try {
            json = response.body!!.awaitJsonObject()
            val profile = UserProfile(json)
            withContext(Dispatchers.Main) { onSuccess(profile) }
        } catch (e: JSONException) {
            e.printStackTrace()
            val errorMsg = json?.getStringOrNull("error")
            withContext(Dispatchers.Main) { onFailure(errorMsg ?: "") }
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        var errorMsg: String? = null
        // A missing body, a non-JSON body or an absent "error" key leaves errorMsg null, so "" is
        // passed on.
        response.body?.awaitJsonObjectOrNull()?.let { json ->
            errorMsg = json.getStringOrNull("error")
        }
        withContext(Dispatchers.Main) { onFailure(errorMsg ?: "") }
    }
}
