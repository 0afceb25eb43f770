/*
 * Posts a congratulation aimed at one user to the API and reports the outcome on the main thread
 * through the two callbacks. Building an instance is what sends the request, because the init
 * block registers the header and unauthorized transformers and then calls execute. The base
 * NetworkRequest takes the request from buildRequest, judges the reply with isSuccessful and hands
 * it to handleResponse, handleErrorResponse or handleException.
 */
package app.member

import app.core.AppConfig
import app.compose.extensions.toRequestBody
import app.util.jsonObjectOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.Request
import okhttp3.Response
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor

class CongratulateRequest(
    private val userId: String,
    private val onSuccess: () -> Unit,
    private val onFailure: (Int) -> Unit
) : NetworkRequest() {

    init {
        requestTransformers.apply {
            add(HeaderInterceptors.appUserHeaderInterceptor(context))
            add(HeaderInterceptors.authInterceptor(context))
        }
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        // Called last so that both transformer lists are filled before the request starts.
        execute()
    }

    override fun buildRequest(): Request = Request.Builder()
        .url(AppConfig.instance.urls.apiUrlWithPath("congratulate"))
        .post(
            jsonObjectOf("target" to userId).toRequestBody()
        )
        .build()

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            // -1 stands for a failure with no HTTP reply, unlike the real status code that
            // handleErrorResponse passes.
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
