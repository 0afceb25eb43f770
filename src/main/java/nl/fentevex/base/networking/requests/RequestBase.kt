/*
 * Runs GET requests built by a caller-supplied function through header transformers and an HTTP
 * client, then wraps the outcome in an ApiResponse. The constructor flag picks which transformer
 * set is installed. fetch folds the request through requestTransformers and the response through
 * responseTransformers. It then either maps the body with the caller's handler or extracts an
 * error message. A successful fetch records its completion time in timestamp.
 */
package nl.fentevex.base.networking.requests

import app.compose.extensions.awaitJsonObjectOrNull
import app.compose.extensions.awaitResponse
import app.core.AppConfig
import okhttp3.Response as ApiCall
import okhttp3.Request as RequestBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import org.json.JSONException
import app.util.getStringOrNull

class RequestBase(authorized: Boolean = true) : NetworkRequest() {

    /**
     * The time at which the request was last executed successfully
     */
    private val timestamp = MutableStateFlow(0L)

    companion object Factory {

        /**
         * Build a new request.
         *
         * @param baseUrl base of the URL
         * @param path endpoint after base
         * @param parameters URL parameters
         */
        @Suppress("SameParameterValue")
        fun buildRequest( baseUrl: String = AppConfig.instance.urls.currentApiBaseUrl,
                          path:String,
                          parameters: List<Pair<String, String>>? = null): RequestBuilder {

            // The URL comes from AppConfig's apiUrlWithPath, so the default baseUrl follows
            // whatever currentApiBaseUrl holds when the call is made.
            return RequestBuilder.Builder()
                .url(AppConfig.instance.urls.apiUrlWithPath(baseUrl = baseUrl, path = path, params = parameters))
                .get()
                .build()
        }


    }

    init {
        if (authorized) { useAuthorizedTransformers() }
        else useAnonymousTransformers()
    }

    /**
     * Adds the app user and auth headers and handles unauthorized responses.
     */
    fun useAuthorizedTransformers(clear: Boolean = true) {
        // Passing clear = false appends to the existing lists, so calling either method twice that
        // way adds the same interceptors twice.
        if (clear) {
            requestTransformers.clear()
            responseTransformers.clear()
        }
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context = context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context = context))

        // The unauthorized interceptor is the only response transformer; anonymous requests leave
        // responseTransformers empty after clearing.
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context = context))
    }

    /**
     * Adds only the app user header.
     */
    fun useAnonymousTransformers(clear: Boolean = true) {
        if (clear) {
            requestTransformers.clear()
            responseTransformers.clear()
        }
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context = context))
    }

    private fun setTimestamp(timeMillis: Long) {
        timestamp.value = timeMillis
    }


    override fun buildRequest(): RequestBuilder {
        TODO("Not implemented")
    }


    override suspend fun handleResponse(response:ApiCall) {
        TODO("Not implemented")
    }

    override suspend fun handleErrorResponse(response: ApiCall) {
        TODO("Not implemented")
    }

    override suspend fun handleException(e: Exception) {
        TODO("Not implemented")
    }

    suspend fun <T> fetch(createOrder:() -> RequestBuilder, onResponse:(suspend (ApiCall) -> T)): ApiResponse<T> {

        cancel()
        state = RequestState.ONGOING

        return withContext<ApiResponse<T>>(Dispatchers.Default) {

            val deferred = async {

                try {
                    // Transformers apply in list order, so an authorized request gets the app user
                    // header first and the auth header second.
                    val httpRequest = requestTransformers.fold(createOrder()) { result, transformer -> transformer(result) }


                    var response = httpClient.newCall(httpRequest).awaitResponse()


                    // Response transformers run before isSuccessful, so they see every response,
                    // successful or not.
                    response = responseTransformers.fold(response) { result, transformer ->  transformer(result) }

                    try {
                        if (isSuccessful(response)) {
                            val result = onResponse(response)
                            withContext(Dispatchers.Main) {
                                ApiResponse.success(result)
                            }
                        } else {
                            // A missing body, a body that is not a JSON object, or a missing
                            // errorMessage key all yield null. For example, a 500 with an empty
                            // body becomes HttpError("Validate request failed", 500), while a 404
                            // with {"errorMessage":"Not found"} becomes HttpErrorWithMessage("Not
                            // found", 404).
                            val errorMessage:String? = response.body?.run {
                                awaitJsonObjectOrNull()?.getStringOrNull("errorMessage")
                            }

                            withContext(Dispatchers.Main) {
                                val errorResponse = if (errorMessage != null)
                                    ApiResponse.Failure.HttpErrorWithMessage(errorMessage = errorMessage, statusCode = response.code )
                                else
                                    ApiResponse.Failure.HttpError(message = "Validate request failed", statusCode = response.code )

                                ApiResponse.failure(errorResponse)
                            }
                        }
                    } finally {
                        // The body is closed after onResponse returns, so onResponse must finish
                        // reading it inside its own call.
                        response.body?.close()
                    }

                } catch (jsonError: JSONException) {
                    withContext(Dispatchers.Main) {
                        ApiResponse.failure(ApiResponse.Failure.JSONParseError(message = jsonError.message ?: ""))
                    }
                }
                finally {
                    // state becomes DONE on success, HTTP error or exception alike.
                    state = RequestState.DONE
                }

            }.let {
                // The Deferred is stored in job before awaiting, so it is reachable while the call
                // is still in flight.
                job = it
                val response = it.await()
                // Only success updates the timestamp; a failed call leaves the previous value,
                // initially 0.
                if (response.isSuccess) setTimestamp(timeMillis = System.currentTimeMillis())
                response
            }

            deferred
       }

    }


}
