package request.api

import app.compose.extensions.awaitJsonObject
import app.compose.extensions.awaitJsonObjectOrNull
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import app.util.getStringOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends its parameters as a multipart form with the method [requestBuilder] applies (e.g. post) and
 * hands the parsed JSON answer to [onSuccess]. Errors go to [onError] with the server's
 * "errorMessage" (or null) and the status (null for a local failure). Creating it starts the call.
 */
class MultipartSendRequest<T>(
    private val url: String,
    private val requestBuilder: Request.Builder.(RequestBody) -> Request.Builder,
    parameters: List<RequestParameter?>,
    private val parser: (JSONObject) -> T,
    private val onSuccess: (T) -> Unit,
    private val onError: (String?, Int?) -> Unit,
) : NetworkRequest() {

    private val parameters = parameters.filterNotNull()

    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }

    override fun buildRequest(): Request {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        parameters.forEach { it.apply(body) }
        // A multipart body needs at least one part.
        if (parameters.isEmpty()) body.addFormDataPart("", "")
        return Request.Builder().url(AppConfig.instance.urls.apiUrlWithPath(url)).requestBuilder(body.build()).build()
    }

    override suspend fun handleResponse(response: Response) {
        var json: JSONObject? = null
        val result = try {
            json = response.body!!.awaitJsonObject()
            parser(json)
        } catch (e: JSONException) {
            val message = json?.getStringOrNull("errorMessage")
            return withContext(Dispatchers.Main) { onError(message, response.code) }
        }
        withContext(Dispatchers.Main) { onSuccess(result) }
    }

    override suspend fun handleErrorResponse(response: Response) {
        val message = response.body?.awaitJsonObjectOrNull()?.getStringOrNull("errorMessage")
        withContext(Dispatchers.Main) { onError(message, response.code) }
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) { onError(e.localizedMessage, null) }
    }
}
