/*
 * Starts one GET search call from its constructor and reports the outcome through two callbacks on
 * the main dispatcher. On success the body array is parsed into SearchItem objects. A thrown
 * exception, an error response or a body that is not a JSON array all end in onFailure.
 */
package app.search

import app.compose.extensions.awaitJsonArray
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import java.net.URLEncoder

class SearchRequest(private val searchValue: String,
                    private val onSuccess: (List<SearchItem>) -> Unit,
                    private val onFailure: () -> Unit
) : NetworkRequest() {
    override fun buildRequest(): Request {
        return Request.Builder().run {
            // The query is percent-encoded as UTF-8; for example, "a b&c" becomes "a%20b%26c".
            url(AppConfig.instance.urls.apiUrlWithPath("search", listOf("q" to searchValue)))
            get()
            build()
        }
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(call: Response) {
        try {
            // A JSONException here, for example when the body is not an array, is caught below and
            // routed to handleErrorResponse.
            val searchResult: JSONArray = call.body!!.awaitJsonArray()
            val searchItems = mutableListOf<SearchItem>()
            for (i in 0 until searchResult.length()) {
                // Entries that are not objects are skipped, and an object whose SearchItem
                // constructor throws is dropped, so the other results are still delivered.
                searchResult.optJSONObject(i)?.let { jsonObject ->
                    try {
                        searchItems.add(SearchItem(jsonObject))
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                        // Do not crash on parsing errors
                    }
                }
            }

            // Both callbacks run on Dispatchers.Main because the caller updates its view from
            // them.
            withContext(Dispatchers.Main) {
                onSuccess(searchItems)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            handleErrorResponse(call)
        }
    }

    override suspend fun handleErrorResponse(call: Response) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    /**
     * The transformers are added before execute() so that the call carries them.
     */
    init {
        this.requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        this.requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        this.responseTransformers.add(UnauthorizedInterceptor.interceptor(context))

        // And issue the call
        execute()
    }


}
