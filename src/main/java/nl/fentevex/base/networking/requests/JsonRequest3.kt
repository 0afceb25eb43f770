package nl.fentevex.base.networking.requests

import okhttp3.Response as ApiCall
import core.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

open class JsonRequest3(
    baseUrl: String = AppConfig.apiConfig.getCurrentApiBaseUrl(),
    path: String,
    method: (String, ApiCall) -> Unit,
    withToken: Boolean = true,
    body: JSONObject,
    onSuccess: () -> Unit,
    onFailure: (ApiCall, String?) -> Unit,
    onError: ((ApiCall, String?) -> Unit)? = null
) : JsonRequest2(
    baseUrl, path, method, withToken, body, { },
    { onSuccess() }, onFailure, onError) {

    override fun isSuccessful(response: ApiCall) = response.isSuccessful()
    // The response body is never parsed. Success is reported on the main thread by calling the
    // inherited wrapper with Unit, which then runs the caller's onSuccess.
    override suspend fun handleResponse(result: ApiCall) = withContext(Dispatchers.Main) { onSuccess(Unit) }
}
