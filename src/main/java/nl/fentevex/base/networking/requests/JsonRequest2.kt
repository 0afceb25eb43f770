/*
 * Sends a JSONObject body to an API path using a caller-supplied builder method and turns the
 * reply into a T via parseResponseFunction. Callbacks are always invoked on the main dispatcher.
 * Local exceptions, unparseable responses and server errors are told apart by the message prefix
 * and by a null or real status code. The request starts in init, optionally with the app token and
 * auth headers and the unauthorized interceptor.
 */
package nl.fentevex.base.networking.requests

import app.compose.extensions.awaitJsonObjectOrNull
import app.compose.extensions.toRequestBody
import app.core.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import parsing.ResponseParser
import util.getStringOrNull

/**
 * method receives the encoded body, e.g. { post(it) } or { put(it) }, and must return the builder.
 * onErrorMessage is optional; when it is set, it takes precedence over onFailure for error bodies
 * that carry a message.
 */
open class JsonRequest2<T>(
    protected val baseUrl: String? = null,
    protected val path: String,
    protected val method: Request.Builder.(RequestBody) -> Request.Builder,
    addAppTokens: Boolean = true,
    private val body: JSONObject,
    private val parseResponseFunction: (JSONObject) -> T,
    protected val onSuccess: (T) -> Unit,
    protected val onFailure: (String?, Int?) -> Unit,
    protected val onErrorMessage: ((String?, Int?) -> Unit)? = null
) : NetworkRequest() {

    init {
        if (addAppTokens) {
            requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
            requestTransformers.add(HeaderInterceptors.authInterceptor(context))
            responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        }

        execute()
    }

    override fun buildRequest(): Request =
        method(Request.Builder().url(AppConfig.instance.urls.apiUrlWithPath(baseUrl ?: AppConfig.instance.urls.currentApiBaseUrl, path)), body.toRequestBody())
            .build()


    /**
     * Declared final so subclasses cannot change how the request is started.
     */
    final override fun execute() {
        super.execute()
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            // The status code is null here because no response was received.
            onFailure.invoke(
                "Request local failure: ${e.localizedMessage}",
                null
            )
        }
    }

    override suspend fun handleResponse(call: Response) {
        // A null result from the parser sends a successful response down the error path with its
        // real status code.
        val parsedObject = ResponseParser.parse(call, parseResponseFunction)

        if (parsedObject != null) {
            withContext(Dispatchers.Main) {
                onSuccess.invoke(parsedObject)
            }
        } else {
            handleErrorResponse(call)
        }
    }

    override suspend fun handleErrorResponse(call: Response) {
        var errorMessage: String? = null

        // This branch is skipped entirely when onErrorMessage is null, so the body is only read
        // when someone will use the message.
        onErrorMessage?.let { onErrorMessage ->
            call.body?.let { pendingResponse ->
                pendingResponse.awaitJsonObjectOrNull()?.let { jsonObject ->
                    errorMessage = jsonObject.getStringOrNull("errorMessage")
                }

                // With a body like {"errorMessage":"Invalid"} and status 400, this delivers
                // ("Invalid", 400), and the return skips onFailure. A body without that key or
                // that is not JSON falls through.
                errorMessage?.let { errorMessage ->
                    withContext(Dispatchers.Main) {
                        onErrorMessage.invoke(errorMessage, call.code)
                    }

                    return
                }
            }
        }

        withContext(Dispatchers.Main) {
            // The message comes from the network response's status line, not from the body.
            onFailure.invoke(
                "Request server failure: ${call.networkResponse?.message}",
                call.code
            )
        }
    }
}
