package news2

import Fb.A_2
import Fb.C_2
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import news.NewsItem
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONException

/**
 * Deletes [newsItem] on the server.
 */
class NewsItemRequest(
    private val newsItem: NewsItem,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit
) : NetworkRequest() {

    /**
     * Calling execute() here means that constructing this object sends the request. Callers never
     * call execute() themselves.
     */
    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }

    override fun buildRequest(): A_2 {
        return A_2.a_2()
            .q(AppConfig.instance.urls.apiUrlWithPath("news/${newsItem.id}"))
            .d()
            .b()

    }

    override suspend fun handleException(e: Exception) {
        // The callbacks run on the main dispatcher, so they can update the UI directly.
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(response: C_2) {
        // If onSuccess throws a JSONException, it is sent to the failure path and onFailure is
        // called.
        try {
            withContext(Dispatchers.Main) {
                onSuccess()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: C_2) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }
}
