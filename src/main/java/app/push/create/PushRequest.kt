/*
 * Sends a new push as a JSON POST to the push endpoint and reports the outcome through two
 * callbacks. The request fires from its constructor after the app-user and auth headers and the
 * unauthorized-response handler are registered, so creating an instance is what submits it. Every
 * outcome is switched to the main dispatcher before a callback runs, so callers can touch UI state
 * directly.
 */
package app.push.create

import okhttp3.Request
import okhttp3.Response
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import app.compose.extensions.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import news.NewsItem
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONObject
import pushtarget.PushTarget

class PushRequest(
    private val title: String,
    private val targetFilters: List<PushTarget>,
    private val message: String,
    private val newsItem: NewsItem?,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit
) : NetworkRequest() {
    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }

    override fun buildRequest(): Request {
        val requestBuilderBuilder = Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("push"))
        val requestJsonData = JSONObject().apply {
            put("title", title)
            // The first filter is the top-level target; with an empty list the value is null and
            // org.json drops the key. With [Region, City] this yields target as the Region id and
            // targetId as the City id.
            put("target", targetFilters.firstOrNull()?.id)
            // targetId is only sent when more than one filter is selected
            if (targetFilters.size > 1) {
                targetFilters.lastOrNull()?.let {
                    put("targetId", it.id)
                }
            }
            put("message", message)
            newsItem?.let {
                put("newsItem", it.id)
            }
        }
        return requestBuilderBuilder.post(requestJsonData.toRequestBody()).build()

    }

    /**
     * Exceptions and error responses both end in onFailure, so the caller cannot tell a network
     * failure from a rejected request.
     */
    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(response: Response) {
        withContext(Dispatchers.Main) {
            onSuccess()
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }
}
