package app.member

import app.core.AppConfig
import extensions.jsonRequestBody
import json.jsonObjectOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.BaseRequest
import okhttp3.Request
import okhttp3.Response
import transformers.RequestTransformers
import transformers.ResponseHandlers

/**
 * Constructing this object sends the request, because init calls execute().
 */
class CongratulateRequest(
    private val userId: String,
    private val onSuccess: () -> Unit,
    private val onFailure: (Int) -> Unit
) : BaseRequest() {

    init {
        httpRequestTransformers.apply {
            add(RequestTransformers.defaultHeaders(context))
            add(RequestTransformers.sessionHeaders(context))
        }
        responseHandlers.add(ResponseHandlers.sessionHandler(context))
        // execute() runs last so the default and session headers and the session handler are
        // registered before the request goes out.
        execute()
    }

    override fun getHttpRequestBuilder(): Request = Request.Builder()
        .url(AppConfig.instance.urls.apiUrlWithPath("congratulate"))
        .post(
            jsonRequestBody(
                jsonObjectOf("target" to userId)
            )
        )
        .build()

    override suspend fun handleException(e: Exception) {
        // Callbacks run on the main thread, so callers can update UI state directly.
        withContext(Dispatchers.Main) {
            // -1 marks a failure with no HTTP response, keeping it apart from the status codes
            // passed by handleErrorResponse.
            onFailure(-1)
        }
    }

    override suspend fun handleResponse(response: Response) {
        withContext(Dispatchers.Main) {
            onSuccess()
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        withContext(Dispatchers.Main) {
            onFailure(response.code)
        }
    }

    override fun isSuccessful(response: Response): Boolean = response.isSuccessful
}
