/*
 * Asks the API whether this Android build should be updated and reports the parsed answer through
 * callbacks. Constructing it starts the request at once, because init calls execute. A response
 * with all required fields reaches onSuccess. A missing body, a JSON parse failure, an error
 * response or an exception all end in onFailure instead. Both callbacks run on the main
 * dispatcher, so callers can update the UI directly.
 */
package app.push

import okhttp3.Request
import okhttp3.Response
import app.compose.extensions.awaitJsonObject
import app.compose.extensions.toRequestBody
import app.core.AppConfig
import app.util.getBooleanOrThrow
import app.util.getStringOrThrow
import app.util.getStringOrNull
import app.util.jsonObjectOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONException

class AppUpdateChecker(
    private val onSuccess: (AppUpdate) -> Unit,
    private val onFailure: () -> Unit
) : NetworkRequest() {

    override fun buildRequest() = Request.Builder()
        .url(AppConfig.instance.urls.apiUrlWithPath("checkappversion"))
        .post(
            jsonObjectOf(
                "buildVersion" to AppConfig.getEnv().getBuildVersion(),
                "platform" to "ANDROID"
            ).toRequestBody()
        )
        .build()

    override suspend fun handleResponse(response: Response) {
        try {
            // An absent body is turned into a JSONException so that it takes the same failure path
            // as malformed JSON.
            val json = response.body?.awaitJsonObject()
                ?: throw JSONException("Empty body")
            val result = AppUpdate(
                isUpdateAvailable = json.getBooleanOrThrow("isUpdateAvailable"),
                forceUpdate = json.getBooleanOrThrow("forceUpdate"),
                dialogText = json.getStringOrThrow("dialogText"),
                dialogTitle = json.getStringOrThrow("dialogTitle"),
                appStoreUrl = json.getStringOrNull("appStoreUrl")
            )
            withContext(Dispatchers.Main) { onSuccess(result) }
        } catch (e: JSONException) {
            e.printStackTrace()
            // Parse failures go through the same route as error responses, so the caller cannot
            // tell them apart and only sees onFailure.
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        withContext(Dispatchers.Main) { onFailure() }
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) { onFailure() }
    }

    init { execute() }
}
