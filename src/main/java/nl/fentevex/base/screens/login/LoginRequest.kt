/*
 * Sends a login POST and reports the outcome through the two callbacks on the main dispatcher.
 * Creating an instance starts the request at once, because init registers the app-user header
 * transformer and then calls execute(). buildRequest() turns the credentials, scope and
 * privacy-policy flag into a JSON body. handleResponse() reads the token and member fields into
 * UserSession before calling onSuccess, while the two failure handlers pass the server's "error"
 * text, or an empty string, to onFailure.
 */
package nl.fentevex.base.screens.login

import app.core.ApiConfig
import app.core.AppConfig
import app.compose.extensions.awaitJsonObject
import app.compose.extensions.awaitJsonObjectOrNull
import app.compose.extensions.toRequestBody
import okhttp3.Response as ApiCall
import okhttp3.Request as RequestBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.network.HeaderInterceptors
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONException
import app.session.UserSession
import app.util.getJsonObjectOrThrow
import app.util.getStringOrNull
import app.util.jsonObjectOf

class LoginRequest(
    private val email: String,
    private val password: String,
    private val userScope: String,
    private val privacyPolicy: Boolean,
    private val onSuccess: () -> Unit,
    private val onFailure: (String) -> Unit
) : NetworkRequest() {

    init {
        // Add the app-user header transformer built from the context
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        // The transformer is added first so it is already in requestTransformers when execute()
        // begins.
        execute()
    }

    override fun buildRequest(): RequestBuilder {
        val jsonObject = jsonObjectOf(
            "email" to email,
            "password" to password,
            "scope" to userScope,
            "privacyPolicy" to privacyPolicy
        )
        val requestBody = jsonObject.toRequestBody()
        return RequestBuilder.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("login"))
            .post(requestBody)
            .build()
    }

    override suspend fun handleException(exception: Exception) {
        withContext(Dispatchers.Main) {
            // Any thrown exception is reported with an empty message, as there is no server text
            // to show.
            onFailure("")
        }
    }

    override suspend fun handleResponse(response: ApiCall) {
        // errorMsg is declared outside the try so that a JSONException raised after "error" was
        // read still reports it; for example, a body {"error":"x"} without "data" leads to
        // onFailure("x").
        var errorMsg: String? = null
        try {
            val responseJson = response.body!!.awaitJsonObject()
            errorMsg = responseJson.getStringOrNull("error")
            val data = responseJson.getJsonObjectOrThrow("data")
            val accessToken = data.getStringOrNull("accessToken")
            val member = data.getJsonObjectOrThrow("member")
            val memberId = member.getStringOrNull("id")
            val memberName = member.getStringOrNull("name")
            // Token, id and name may each be null here, since only "data" and "member" are
            // required to exist.
            UserSession.setAccessToken(accessToken)
            UserSession.setCurrentMemberId(memberId)
            UserSession.setUserFullName(memberName)
            withContext(Dispatchers.Main) {
                onSuccess()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                onFailure(errorMsg ?: "")
            }
        }
    }

    override suspend fun handleErrorResponse(response: ApiCall) {
        // Each step is a safe call, so a missing body or a body that yields no JSON object gives a
        // null message, which becomes "".
        val errorMsg = response.body?.awaitJsonObjectOrNull()?.getStringOrNull("error")
        withContext(Dispatchers.Main) {
            onFailure(errorMsg ?: "")
        }
    }

}
