/*
 * Posts an edit of a group member to the item's manager memberEdit endpoint and reports the
 * outcome through two callbacks on the main thread. The request sends itself as soon as it is
 * constructed: init adds app-user and auth header transformers plus an unauthorized-response
 * transformer, then calls execute. A response body that parses into a GroupMember goes to
 * onSuccess. Exceptions, error responses and bodies that fail JSON parsing all end in onFailure.
 */
package guesthouse.memberedit

import app.almanac.GroupMember
import app.config.ItemType
import app.core.AppConfig
import app.compose.extensions.awaitJsonObject
import app.compose.extensions.toRequestBody
import okhttp3.Response as ApiCall
import okhttp3.Request as RequestBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONException
import org.json.JSONObject

class MemberEditRequest(
    private val ixvarioItemType: ItemType,
    private val ixvarioItemId: String,
    private val bodyJson: JSONObject,
    private val onSuccess: (GroupMember) -> Unit,
    private val onFailure: () -> Unit) : NetworkRequest() {

    init {
        with(requestTransformers) {
            add(HeaderInterceptors.appUserHeaderInterceptor(context))
            add(HeaderInterceptors.authInterceptor(context))
        }

        with(responseTransformers) {
            add(UnauthorizedInterceptor.interceptor(context))
        }

        // Called last in init so that every transformer is registered before the call goes out.
        execute()
    }

    override fun buildRequest(): RequestBuilder {
        return RequestBuilder.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath(ixvarioItemType.apiPath + "/$ixvarioItemId/manager/memberEdit"))
            .post(bodyJson.toRequestBody())
            .build()
    }

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(response: ApiCall) {
        try {
            val responseJson = response.body!!.awaitJsonObject()
            val groupMember = GroupMember(responseJson)
            withContext(Dispatchers.Main) {
                onSuccess(groupMember)
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: ApiCall) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }
}
