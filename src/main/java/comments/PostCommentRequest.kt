/*
 * Posts a comment to an item's comments URL and reports the outcome through one of two callbacks.
 * Constructing the object registers the header and unauthorized handlers and starts the request.
 * buildRequest supplies the POST, and the response, error and exception hooks each switch to the
 * main dispatcher before invoking a callback.
 */
package comments

import app.compose.extensions.awaitJsonObject
import app.compose.extensions.toRequestBody
import app.core.ApiConfig
import app.core.AppConfig
import app.core.LikeCommentItem
import okhttp3.Response as ApiCall
import app.network.HeaderInterceptors
import okhttp3.Request as RequestBuilder
import app.network.UnauthorizedInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Request to post a new comment.
 *
 * Parameters:
 * @param onSuccess: Success callback where a comment is passed.
 * @param onFailure: Failure callback.
 */
class PostCommentRequest(
    private val likeCommentItem: LikeCommentItem,
    private val comment: JSONArray,
    private val onSuccess: (comment: Comment) -> Unit,
    private val onFailure: () -> Unit
) : NetworkRequest() {

    init {
        // The transformers are added before execute() is called, so they are in place for this
        // request.
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))

        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        execute()
    }

    /**
     * Wraps the comment array under a "comment" key, as in {"comment": [...]}, and posts it to the
     * item's commentsUrl resolved through apiUrlWithPath.
     */
    override fun buildRequest(): RequestBuilder {
        val params = JSONObject()
        params.put("comment", comment)

        return RequestBuilder.Builder()
                .url(AppConfig.instance.urls.apiUrlWithPath(likeCommentItem.commentsUrl))
                .post(params.toRequestBody())
                .build()
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) { onFailure() }
    }

    override suspend fun handleResponse(call: ApiCall) {
        try {
            val responseMap = call.body!!.awaitJsonObject()

            withContext(Dispatchers.Main) { onSuccess(Comment(responseMap)) }
        } catch (e: JSONException) {
            e.printStackTrace()
            handleErrorResponse(call)
        }
    }

    override suspend fun handleErrorResponse(call: ApiCall) {
        withContext(Dispatchers.Main) { onFailure() }
    }
}
