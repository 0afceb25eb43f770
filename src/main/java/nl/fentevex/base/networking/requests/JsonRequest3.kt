/*
 * Adapts JsonRequest2 to calls whose response body is ignored. The parser is a no-op that gives
 * Unit, and success depends only on the HTTP status. handleResponse switches to the main
 * dispatcher before it invokes the inherited success callback, which wraps the caller's
 * no-argument onSuccess.
 */
package nl.fentevex.base.networking.requests

import core.AppConfig
import okhttp3.Response as ApiCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

open class JsonRequest3(
    baseUrl: String? = null,
    path: String,
    method: Request.Builder.(RequestBody) -> Request.Builder,
    withToken: Boolean = true,
    body: JSONObject,
    onSuccess: () -> Unit,
    failure: (String?, Int?) -> Unit,
    onErrorMessage: ((String?, Int?) -> Unit)? = null
) : JsonRequest2<Unit>(
    baseUrl, path, method, withToken, body, { },
    { onSuccess() }, failure, onErrorMessage) {

    // A 2xx status counts as success; the body is never read.
    override fun isSuccessful(response: ApiCall) = response.isSuccessful
    override suspend fun handleResponse(result: ApiCall) = withContext(Dispatchers.Main) { onSuccess(Unit) }
}
