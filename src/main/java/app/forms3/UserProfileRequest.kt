/*
 * Sends an authenticated DELETE to users/me and reports the outcome through two no-argument
 * callbacks run on the main dispatcher. The request sends itself from init, so constructing it is
 * enough. Exceptions and error responses both call onFailure, while handleResponse calls onSuccess
 * without reading the body.
 */
package app.forms3

import app.core.ApiConfig
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException

class UserProfileRequest(
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit
) : NetworkRequest() {

    /**
     * Transformers are added before execute, so the very first send already carries the app-user
     * and auth headers and the unauthorized response handling.
     */
    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }

    // Deletes the signed-in user's account.
    override fun buildRequest(): Request =
        Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("users/me"))
            .delete()
            .build()

    override suspend fun handleException(exception: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(apiCall: Response) {
        try {
            withContext(Dispatchers.Main) {
                onSuccess()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            handleErrorResponse(apiCall)
        }
    }

    override suspend fun handleErrorResponse(apiCall: Response) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }
}
