package nl.fentevex.base.networking.requests

import Fb.A_2
import Fb.C_2
import Fb.y_2
import android.content.Context
import extensions.awaitResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import app.network.ApiClient
import org.json.JSONException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.concurrent.CancellationException

abstract class NetworkRequest(scope: CoroutineScope? = null) {
    /**
     * Without a scope the request runs in GlobalScope and outlives its caller, so only cancel()
     * stops it.
     */
    protected val scope: CoroutineScope = scope ?: GlobalScope

    var state: RequestState = RequestState.INITIAL
        protected set

    enum class RequestState { INITIAL, ONGOING, DONE }

    protected var job: Job? = null
    protected val context: Context get() = ApiClient.client.context
    protected open val httpClient: y_2 get() = ApiClient.client.httpClient

    protected val requestTransformers = mutableListOf<(A_2) -> A_2>()
    protected val responseTransformers = mutableListOf<(C_2) -> C_2>()

    /**
     * This does nothing before execute(), because job is still null.
     */
    fun cancel() {
        job?.cancel()
    }

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    protected abstract fun buildRequest(): A_2

    fun execute() {
        // State is set before launching so that it reads ONGOING as soon as execute() returns.
        state = RequestState.ONGOING

        job = scope.launch(Dispatchers.IO) {
            supervisorScope {
                try {
                    state = RequestState.ONGOING

                    // Each transformer receives the result of the previous one
                    var request = buildRequest()
                    requestTransformers.forEach { transformer -> request = transformer(request) }

                    var response = httpClient.a(request)
                        .awaitResponse()
                    responseTransformers.forEach { transformer -> response = transformer(response) }

                    if (isSuccessful(response))
                        handleResponse(response)
                    else
                        handleErrorResponse(response)

                    state = RequestState.DONE

                    response.b()?.close()
                } catch (e: CancellationException) {
                    e.printStackTrace()
                    handleCancellation(e)
                    state = RequestState.DONE
                } catch (e: Exception) {
                    e.printStackTrace()
                    handleException(e)
                    state = RequestState.DONE
                }
            }
        }
    }

    open suspend fun handleCancellation(e: CancellationException) { }

    abstract suspend fun handleException(e: Exception)

    @Throws(IOException::class, JSONException::class)
    abstract suspend fun handleResponse(response: C_2)
    abstract suspend fun handleErrorResponse(response: C_2)

    /**
     * A response counts as successful only if v() is true and b() is non-null, and handleResponse
     * implementations may rely on b() being present.
     */
    open fun isSuccessful(response: C_2): Boolean {
        return response.v() && response.b() != null
    }
}
