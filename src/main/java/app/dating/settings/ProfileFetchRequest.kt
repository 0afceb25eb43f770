/*
 * Sends an HTTP DELETE to the dating/profiles/me API path as soon as it is constructed, with
 * app-user and auth headers plus an unauthorized-response interceptor. It reports only success or
 * failure, with no data, and runs both callbacks on the main dispatcher.
 */
package app.dating.settings

import okhttp3.Request
import okhttp3.Response
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest

class ProfileFetchRequest(
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit,
) : NetworkRequest() {
    /**
     * The transformers are added before execute() is called, so the first request already carries
     * them; constructing an instance is enough to send the request.
     */
    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }

    override fun buildRequest(): Request {
        return Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("dating/profiles/me"))
            .delete()
            .build()
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    /**
     * The response body is not read; any response routed here counts as success.
     */
    override suspend fun handleResponse(response: Response) {
        withContext(Dispatchers.Main) {
            onSuccess()
        }
    }

    /**
     * Error responses and exceptions both end in the same argument-less onFailure, so callers
     * cannot tell them apart.
     */
    override suspend fun handleErrorResponse(response: Response) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }
}
