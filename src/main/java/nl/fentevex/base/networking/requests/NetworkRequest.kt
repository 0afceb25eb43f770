/*
 * Runs one HTTP call per execute in a coroutine on the IO dispatcher, using the given scope or
 * GlobalScope. The request from buildRequest passes through requestTransformers and the awaited
 * response through responseTransformers. isSuccessful then picks handleResponse or
 * handleErrorResponse, while cancellation and other exceptions go to their own hooks. state moves
 * from INITIAL to ONGOING when execute is called, and to DONE once a handler or hook returns.
 */
package nl.fentevex.base.networking.requests

import android.content.Context
import app.compose.extensions.awaitResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import app.network.ApiClient
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.concurrent.CancellationException

abstract class NetworkRequest(scope: CoroutineScope? = null) {
    protected val scope: CoroutineScope = scope ?: GlobalScope

    var state: RequestState = RequestState.INITIAL
        protected set

    enum class RequestState { INITIAL, ONGOING, DONE }

    protected var job: Job? = null
    /**
     * Both getters read ApiClient.client on each access rather than once at construction.
     */
    protected val context: Context get() = ApiClient.client.context
    protected open val httpClient: OkHttpClient get() = ApiClient.client.httpClient

    protected val requestTransformers = mutableListOf<(Request) -> Request>()
    protected val responseTransformers = mutableListOf<(Response) -> Response>()

    /**
     * Does nothing before execute, because job is still null.
     */
    fun cancel() {
        job?.cancel()
    }

    fun abort() = cancel()

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    protected abstract fun buildRequest(): Request

    open fun execute() {
        // Set before launching, so state is already ONGOING when execute returns.
        state = RequestState.ONGOING

        job = scope.launch(Dispatchers.IO) {
            supervisorScope {
                try {
                    state = RequestState.ONGOING

                    // Each transformer receives the result of the previous one
                    var request = buildRequest()
                    requestTransformers.forEach { transformer -> request = transformer(request) }

                    var response = httpClient.newCall(request)
                        .awaitResponse()
                    try {
                        responseTransformers.forEach { transformer -> response = transformer(response) }

                        if (isSuccessful(response))
                            handleResponse(response)
                        else
                            handleErrorResponse(response)

                        state = RequestState.DONE
                    } finally {
                        // The body is closed only after the handler returns, so handlers must
                        // consume it before returning. This also runs when a response transformer
                        // or a handler throws.
                        response.body?.close()
                    }
                } catch (e: CancellationException) {
                    e.printStackTrace()
                    handleCancellation(e)
                    state = RequestState.DONE
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Also receives exceptions thrown by the handlers themselves, so a failing
                    // handler still leaves state at DONE.
                    handleException(e)
                    state = RequestState.DONE
                }
            }
        }
    }

    open suspend fun handleCancellation(e: CancellationException) { }

    abstract suspend fun handleException(e: Exception)

    @Throws(IOException::class, JSONException::class)
    abstract suspend fun handleResponse(response: Response)
    abstract suspend fun handleErrorResponse(response: Response)

    /**
     * A response counts as successful only if isSuccessful is true and body is non-null, and
     * handleResponse implementations may rely on body being present.
     */
    open fun isSuccessful(response: Response): Boolean {
        return response.isSuccessful && response.body != null
    }
}
