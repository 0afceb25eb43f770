/*
 * Requests one page of items from a configurable API path, parsing each JSON item with the
 * caller's parser and starting on construction; page and page size go to PagedListRequest.
 */
package nl.fentevex.base.networking.requests

import core.AppConfig
import app.network.HeaderInterceptors
import org.json.JSONObject

open class PagedListRequest2<T>(
    pageSize: Int = 20,
    page: Int = 1,
    private val requestBaseUrl: String? = null,
    private val path: String,
    private val parameters: List<Pair<String, String>>? = null,
    private val parser: (JSONObject) -> T,
    authenticated: Boolean = true,
    onSuccess: (Int, List<T>) -> Unit,
    onError: (String, Int?) -> Unit
) : PagedListRequest<T>(pageSize, page, onSuccess, onError) {

    init {
        if (!authenticated) {
            // Only the request transformers are reset here, so response transformers are kept,
            // unlike in ItemListRequest.
            requestTransformers.clear()
            requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        }
        execute()
    }

    override fun getUrl(): String {
        return AppConfig.instance.urls.apiUrlWithPath(requestBaseUrl ?: AppConfig.instance.urls.currentApiBaseUrl, path, parameters)
    }

    override fun parseItem(jsonObject: JSONObject): T {
        return parser.invoke(jsonObject)
    }
}
