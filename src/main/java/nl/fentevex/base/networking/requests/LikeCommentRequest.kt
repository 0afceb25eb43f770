/*
 * Likes or unlikes a comment item: a POST with an empty JSON body adds the like, and a DELETE on
 * the likes path plus /me removes it. Construction adds the interceptors and starts the call. On
 * success the tracked item state is toggled, if updateCache is set, before onSuccess runs on the
 * main thread. Exceptions and error responses both call onFailure.
 */
package nl.fentevex.base.networking.requests

import okhttp3.Response as ApiCall
import okhttp3.Request as RequestBuilder
import app.compose.extensions.toRequestBody
import core.AppConfig
import app.core.ItemStateTracker
import app.core.LikeCommentItem
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LikeCommentRequest(
    private val likeCommentItem: LikeCommentItem,
    private val like: Boolean = !likeCommentItem.isLiked,
    private val updateCache: Boolean = true,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit
) : NetworkRequest() {

    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }

    override fun buildRequest(): RequestBuilder {
        if (like) {
            return RequestBuilder.Builder()
                .url(AppConfig.instance.urls.apiUrlWithPath(likeCommentItem.likesUrl))
                .post(JSONObject().toRequestBody())
                .build()
        }
        return RequestBuilder.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("${likeCommentItem.likesUrl}/me"))
            .delete()
            .build()
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(response: ApiCall) {
        withContext(Dispatchers.Main) {
            if (updateCache) {
                // Toggles the tracked state instead of writing the value of like, so it flips once
                // per successful call.
                ItemStateTracker.toggleState(likeCommentItem)
            }
            onSuccess()
        }
    }

    override suspend fun handleErrorResponse(response: ApiCall) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override fun isSuccessful(response: ApiCall): Boolean {
        return response.isSuccessful
    }
}
