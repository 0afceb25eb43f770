/*
 * Issues an authenticated DELETE for one news item as soon as it is constructed and reports the
 * result on the main dispatcher. Headers and the unauthorized-response handler are registered in
 * init before execute is called. Exceptions and error responses both lead to onFailure, while a
 * normal response leads to onSuccess.
 */
package news2

import okhttp3.Request
import okhttp3.Response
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

    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }

    override fun buildRequest(): Request {
        return Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("news/${newsItem.id}"))
            .delete()
            .build()

    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(response: Response) {
        // A JSONException thrown while running onSuccess is logged and routed into the failure
        // path instead.
        try {
            withContext(Dispatchers.Main) {
                onSuccess()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }
}
