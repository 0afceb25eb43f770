/*
 * Loads one object from an API path and turns its JSON into T with the caller's parser, starting
 * the request as soon as it is constructed.
 */
package nl.fentevex.base.networking.requests

import core.AppConfig
import app.network.HeaderInterceptors
import org.json.JSONObject

open class ItemListRequest<T : Any>(
    requestBaseUrl: String? = null,
    url: String,
    params: List<Pair<String, String>>? = null,
    private val parser: (JSONObject) -> T,
    authenticated: Boolean = true,
    onSuccess: (T) -> Unit,
    onError: (String, Int?) -> Unit,
    onServerError: ((String, Int?) -> Unit)? = null
) : ObjectRequest<T>(onSuccess, onError, onServerError) {

    /**
     * Declared above init, so it is set before execute() runs; a null requestBaseUrl falls back to
     * the current API base.
     */
    override val url = AppConfig.instance.urls.apiUrlWithPath(requestBaseUrl ?: AppConfig.instance.urls.currentApiBaseUrl, url, params)

    init {
        if (!authenticated) {
            requestTransformers.clear()
            responseTransformers.clear()
            requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        }
        execute()
    }

    override fun parseResponse(jsonObject: JSONObject): T {
        return parser.invoke(jsonObject)
    }
}
