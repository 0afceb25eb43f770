package nl.fentevex.base.networking.requests

import core.AppConfig
import app.network.HeaderInterceptors
import org.json.JSONObject

/**
 * Defaults ask for page 1 with 20 items per page.
 */
open class PagedListRequest2<T : Any>(
    pageSize: Int = 20,
    pageNumber: Int = 1,
    private val requestBaseUrl: String = AppConfig.apiConfig.currentApiBaseUrl,
    private val requestUrlPath: String,
    private val queryParams: List<QueryParam>? = null,
    private val parseItemFunction: (JSONObject) -> T?,
    defaultTransformers: Boolean = true,
    onSuccess: (List<T>, Header?) -> Unit,
    onFailure: (ExtendedException?, Boolean) -> Unit
) : PagedListRequest<T>(pageSize, pageNumber, onSuccess, onFailure) {

    init {
        // Unlike ItemListRequest, response transformers are kept here. Only the request
        // transformers are replaced by the app-user header.
        if (!defaultTransformers) {
            requestTransformers.clear()
            requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        }
        execute()
    }

    override fun getUrl(): String {
        return AppConfig.apiConfig.buildUrl(requestBaseUrl, requestUrlPath, queryParams)
    }

    override fun parseItem(jsonObject: JSONObject): T? {
        return parseItemFunction.invoke(jsonObject)
    }
}
