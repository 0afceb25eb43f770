package request.api

import app.core.AppConfig
import app.util.jsonObjectOf
import nl.fentevex.base.networking.requests.JsonRequest2
import okhttp3.MultipartBody
import okhttp3.Request

/**
 * Sends its parameters as a multipart form; the empty JSON object given to the parent is not used
 * by buildRequest.
 */
open class ParsedRequest(
    baseUrl: String = AppConfig.instance.urls.apiHost,
    path: String,
    method: (Any, Any) -> Any,
    addHeaders: Boolean = true,
    private val parameters: List<RequestParameter>,
    parseResponseFunction: (Any) -> Any,
    onSuccess: (Any) -> Any,
    onFailure: (Any, Any) -> Any,
    onComplete: ((Any, Any) -> Any)? = null,
) : JsonRequest2(
    baseUrl = baseUrl,
    path = path,
    method = method,
    addHeadersAndHandleUnauthorized = addHeaders,
    body = jsonObjectOf(),
    parseResponseFunction = parseResponseFunction,
    onSuccess = onSuccess,
    onFailure = onFailure,
    onComplete = onComplete,
) {

    /**
     * Replaces the parent's request building so the multipart parts are the body.
     */
    override fun buildRequest(): Request {
        val bodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
        parameters.forEach {
            it.apply(bodyBuilder)
        }
        // a multipart body needs at least one part
        if (parameters.isEmpty())
            // Without this part, build() throws on an empty parameter list.
            bodyBuilder.addFormDataPart("", "")
        // applyBody's result is cast back to Request.Builder so it can be built.
        return (this.requestExecutor.applyBody(
            Request.Builder()
                .url(
                    AppConfig.instance.urls.buildUrl(
                        basePath = baseUrl,
                        path = path
                    )
                ),
            body = bodyBuilder.build()
        ) as Request.Builder).build()
    }
}
