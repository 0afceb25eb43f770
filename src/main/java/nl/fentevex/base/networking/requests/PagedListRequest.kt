/*
 * Fetches one page of a JSON list with a GET, parses each entry through the subclass's parseItem,
 * and passes the total count and the parsed items to onSuccess on the main dispatcher. Paging
 * query parameters are added only when both page values are positive. Entries that fail to parse
 * are dropped, and the page counts as an error only when at least one entry failed and none
 * succeeded. Unreadable bodies and local exceptions go to onFailure.
 */
package nl.fentevex.base.networking.requests

import android.net.Uri
import app.compose.extensions.runInScope
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import okhttp3.Response as ApiCall
import okhttp3.Request as RequestBuilder
import app.util.getIntOrNull
import app.util.getJsonArrayOrThrow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class PagedListRequest<T>(
    private val pageSize: Int,
    private val pageNumber: Int,
    protected val onSuccess: (Int, List<T>) -> Unit,
    protected val onFailure: (String, Int?) -> Unit,
) : NetworkRequest() {

    protected abstract fun getUrl(): String

    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
    }

    override suspend fun handleResponse(response: ApiCall) {
        try {
            val body: String = response.body?.runInScope() ?: throw JSONException("Body is null")
            // The body is either an object wrapping an "items" array or a bare array.
            val json =  runCatching { JSONObject(body) }.getOrNull()
            // A bare array body makes json null, so the whole body is read as an array, and if
            // that also fails, the JSONException is caught below.
            val jsonArray: JSONArray = json?.getJsonArrayOrThrow("items") ?: JSONArray(body)

            var hasParseException = false
            val items = mutableListOf<T>()
            for (i in 0 until jsonArray.length()) {
                // Entries that are not JSON objects are skipped without counting as a failure.
                jsonArray.optJSONObject(i)?.let {
                    try {
                        items.add(parseItem(it))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        hasParseException = true
                    }
                }
            }
            // For example, three entries with one failing gives onSuccess with two items, while an
            // empty array gives onSuccess with an empty list.
            if (hasParseException && items.isEmpty()) {
                handleErrorResponse(response)
            } else {
                // -1 means the count is unknown, as with a bare array body or a missing count key.
                val count: Int = json?.getIntOrNull("count") ?: -1
                withContext(Dispatchers.Main) { onSuccess.invoke(count, items) }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            handleErrorResponse(response)
        }
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure.invoke("Request local failure: ${e.localizedMessage}", null)
        }
    }

    override suspend fun handleErrorResponse(response: ApiCall) = withContext(Dispatchers.Main) {
        onFailure.invoke("Request server failure: ${response.networkResponse?.message}", response.code)
    }

    @Throws(JSONException::class)
    protected abstract fun parseItem(json: JSONObject): T

    override fun buildRequest(): RequestBuilder {
        val builder = Uri.parse(getUrl()).buildUpon()
        if (pageSize > 0 && pageNumber > 0) {
            builder.appendQueryParameter("page[size]", pageSize.toString())
            builder.appendQueryParameter("page[number]", pageNumber.toString())
        }
        return RequestBuilder.Builder().url(builder.build().toString()).get().build()
    }
}
