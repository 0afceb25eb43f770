/*
 * Fetches one news item by id and passes either the parsed NewsItem or a failure signal to the
 * caller's callbacks on the main dispatcher. Constructing the object starts the request: init adds
 * the header and unauthorized transformers, then calls execute. buildRequest supplies the GET for
 * the item's path, and handleResponse parses the body. An error response, a thrown exception and
 * malformed JSON all end in onFailure, which receives no details.
 */
package news

import app.compose.extensions.awaitJsonObject
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException

/**
 * Controller for http requests regarding news items
 */
class NewsItemRequest(
    private val itemId: String,
    private val onSuccess: (NewsItem) -> Unit,
    private val onFailure: () -> Unit
)
    : NetworkRequest() {

    init {
        requestTransformers += HeaderInterceptors.appUserHeaderInterceptor(context)
        requestTransformers += HeaderInterceptors.authInterceptor(context)
        responseTransformers += UnauthorizedInterceptor.interceptor(context)

        // The transformers must be added before this call, because execution starts inside the
        // constructor.
        execute()
    }

    override fun buildRequest(): Request =
        Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("news/$itemId"))
            .get()
            .build()

    override suspend fun handleResponse(response: Response) {
        try {
            val newsItem = response.body!!.awaitJsonObject().let { NewsItem(it) }

            withContext(Dispatchers.Main) {
                onSuccess(newsItem)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            // Sends parse errors through the same failure path as HTTP errors.
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }

    }
}
