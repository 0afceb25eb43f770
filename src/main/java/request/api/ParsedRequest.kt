package request.api

import app.core.AppConfig
import app.util.jsonObjectOf
import nl.fentevex.base.networking.requests.JsonRequest2
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Sends its parameters as a multipart form; the empty JSON object given to the parent is not used
 * by buildRequest.
 */
open class ParsedRequest<T>(
    baseUrl: String? = null,
    path: String,
    method: Request.Builder.(RequestBody) -> Request.Builder,
    addHeaders: Boolean = true,
    @Volatile private var parameters: List<RequestParameter>,
    parseResponseFunction: (JSONObject) -> T,
    onSuccess: (T) -> Unit,
    onFailure: (String?, Int?) -> Unit,
    onComplete: ((String?, Int?) -> Unit)? = null,
) : JsonRequest2<T>(
    baseUrl = baseUrl,
    path = path,
    method = method,
    addAppTokens = addHeaders,
    body = jsonObjectOf(),
    parseResponseFunction = parseResponseFunction,
    onSuccess = onSuccess,
    onFailure = onFailure,
    onErrorMessage = onComplete,
) {

    /**
     * Replaces the parent's request building so the multipart parts are the body.
     */
    override fun buildRequest(): Request {
        // The parent's init starts the request on another thread, which can get here before this class's
        // constructor has stored the parameters.
        @Suppress("SENSELESS_COMPARISON") while (parameters == null) Thread.yield()
        val bodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
        parameters.forEach {
            it.apply(bodyBuilder)
        }
        // a multipart body needs at least one part
        if (parameters.isEmpty())
            // Without this part, build() throws on an empty parameter list.
            bodyBuilder.addFormDataPart("", "")
        // The method attaches the multipart body to the builder, which is then built.
        return this.method(
            Request.Builder()
                .url(
                    AppConfig.instance.urls.apiUrlWithPath(
                        baseUrl = baseUrl ?: AppConfig.instance.urls.currentApiBaseUrl,
                        path = path
                    )
                ),
            bodyBuilder.build()
        ).build()
    }
}
