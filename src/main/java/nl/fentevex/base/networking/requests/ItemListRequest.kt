package nl.fentevex.base.networking.requests

import core.AppConfig
import app.network.HeaderInterceptors
import org.json.JSONObject

open class ItemListRequest<T : Any>(
    private val requestBaseUrl: String = AppConfig.apiConfig.currentApiBaseUrl,
    private val requestUrlPath: String,
    private val queryParams: List<QueryParam>? = null,
    private val parseItemFunction: (JSONObject) -> T?,
    defaultTransformers: Boolean = true,
    onSuccess: (T) -> Unit,
    onFailure: (ExtendedException?, Boolean) -> Unit,
    onServerError: ((ServerError?, Boolean) -> Unit)? = null
) : ObjectRequest<T>(onSuccess, onFailure, onServerError) {

    init {
        // All inherited transformers are dropped, including response ones. Only the app-user
        // header is re-added, so no auth header is sent.
        if (!defaultTransformers) {
            requestTransformers.clear()
            responseTransformers.clear()
            requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        }
        // This runs at construction, before any subclass's own initializers have run.
        execute()
    }

    override fun getUrl(): String {
        return AppConfig.apiConfig.buildUrl(requestBaseUrl, requestUrlPath, queryParams)
    }

    override fun parseResponse(jsonObject: JSONObject): T? {
        return parseItemFunction.invoke(jsonObject)
    }
}
