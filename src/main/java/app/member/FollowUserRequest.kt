/*
 * Sends a follow or unfollow call for one user as soon as the object is constructed, and reports
 * the result through callbacks on the main dispatcher. The HTTP method comes from the user's
 * current isFollowing flag. A successful body is parsed into a profile whose class depends on the
 * current role. Exceptions and JSON parse failures report -1, and unsuccessful HTTP responses
 * report their status code.
 */
package app.member

import app.ixvario.model.ProfessionalUser
import app.ixvario.model.UserProfile
import app.compose.extensions.awaitJsonObject
import app.compose.extensions.toRequestBody
import app.core.ApiConfig
import app.core.AppConfig
import app.core.UserRole
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import app.util.jsonObjectOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException

/**
 * Follow/unfollow a user.
 * Toggles based on the current [UserProfile.isFollowing] state.
 *
 * @property user The user to follow/unfollow.
 * @property onSuccess Callback with the updated [UserProfile] after successful toggle.
 * @property onFailure Callback with the error code.
 */
class FollowUserRequest(
    private val user: UserProfile,
    private val onSuccess: (UserProfile) -> Unit,
    private val onFailure: (Int) -> Unit
) : NetworkRequest() {

    /**
     * The header and unauthorized transformers are registered before execute(), so the request
     * that is sent already has them.
     */
    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }

    override fun buildRequest(): Request {
        val httpRequestBuilder = Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("users/${user.id}/follow"))

        // A followed user gets DELETE, and anyone else gets POST with an empty JSON object as
        // body.
        return if (user.isFollowing) {
            httpRequestBuilder.delete()
        } else {
            httpRequestBuilder.post(jsonObjectOf().toRequestBody())
        }.build()
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure(-1)
        }
    }

    override suspend fun handleResponse(response: Response) {
        try {
            val res = response.body!!.awaitJsonObject()
            // A Member role builds a plain UserProfile, and every other role builds a
            // ProfessionalUser from the same JSON.
            val updated = if (UserRole.getCurrentRole() == UserRole.Member)
                UserProfile(res) else ProfessionalUser(res)

            withContext(Dispatchers.Main) {
                onSuccess(updated)
            }
        } catch (e: JSONException) {
            handleException(e)
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        withContext(Dispatchers.Main) {
            onFailure(response.code)
        }
    }

    override fun isSuccessful(response: Response): Boolean {
        return response.isSuccessful
    }
}
