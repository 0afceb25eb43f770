/*
 * Requests an item from a base URL, path and optional query parameters and parses it with a
 * caller-supplied function. Transport and callbacks come from JsonRequest. When addAppTokens is
 * false, init replaces every request and response transformer registered so far with only the app
 * user header. The request is then started.
 */
package nl.fentevex.base.networking.requests

import app.core.AppConfig
import app.network.HeaderInterceptors
import org.json.JSONObject

open class ListRequest<T>(
    private val requestBaseUrl: String = AppConfig.instance.urls.currentApiBaseUrl,
    private val requestUrlPath: String,
    private val queryParams: List<Pair<String, String>>? = null,
    private val parseItemFunction: (JSONObject) -> T,
    addAppTokens: Boolean = true,
    onSuccess: (T?) -> Unit,
    onFailure: (String?, Int?) -> Unit
) : JsonRequest<T>(
    onSuccess = onSuccess,
    onFailure = onFailure
) {

    init {
        if (!addAppTokens) {
            // Both lists are cleared, so the auth header and any response interceptors are
            // dropped, not only the tokens.
            requestTransformers.clear()
            responseTransformers.clear()
            requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        }

        execute()
    }

    override val endpoint get() = AppConfig.instance.urls.apiUrlWithPath(requestBaseUrl, requestUrlPath, queryParams)

    override fun parseResponse(jsonObject: JSONObject): T {
        return parseItemFunction(jsonObject)
    }
}
