package app.forms

import app.compose.extensions.awaitJsonObjectOrNull
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import app.util.getStringOrNull
import Fb.A_2
import Fb.B_2
import Fb.C_2
import Fb.w_2
import Fb.x_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FormPostRequest(
    private val formId: String,
    private val body: MutableMap<String, Any?>,
    private val submitUrl: String? = null,
    private val onSuccess: () -> Unit,
    private val onFailure: (String?) -> Unit
) : NetworkRequest() {

    /**
     * Transformers are added before execute() so the request already carries them.
     */
    init {
        this.requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        this.requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        this.responseTransformers.add(UnauthorizedInterceptor.interceptor(context))

        // Creating this object sends the request.
        execute()
    }

    override fun buildRequest(): A_2 {
        val formBuilder = x_2.a_2()
            .e(x_2.k)

        // Files go as image/jpeg parts named after the file; Int, Boolean and JSON values as their
        // string form. Anything else, null included, is sent as an empty string.
        for ((key, value) in body) {
            when (value) {
                is java.io.File -> formBuilder.b(key, value.name, B_2.Companion.h(value, w_2.e.b("image/jpeg")))
                is String -> formBuilder.a(key, value)
                is Int -> formBuilder.a(key, value.toString())
                is Boolean -> formBuilder.a(key, value.toString())
                is JSONObject -> formBuilder.a(key, value.toString())
                is JSONArray -> formBuilder.a(key, value.toString())
                else -> formBuilder.a(key, "")
            }
        }

        // With an empty map one field with empty name and value is added, so the form never has
        // zero fields.
        if (body.isEmpty()) formBuilder.a("", "")

        val requestBody: x_2 = formBuilder.d()

        // A given submitUrl replaces the default path; formId "42" gives "forms/42/submit".
        val urlPath = submitUrl ?: "forms/$formId/submit"

        return A_2.a_2()
            .q(AppConfig.instance.urls.apiUrlWithPath(urlPath))
            .k(requestBody)
            .b()
    }

    override suspend fun handleException(e: Exception?) {
        withContext(Dispatchers.Main) {
            onFailure(null)
        }
    }

    /**
     * Act on a succesful response.
     */
    override suspend fun handleResponse(response: C_2) {
        try {
            withContext(Dispatchers.Main) {
                onSuccess()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            handleErrorResponse(response)
        }
    }

    /**
     * Act on an error response.
     */
    override suspend fun handleErrorResponse(response: C_2) {
        val json = response.b()?.awaitJsonObjectOrNull()
        val errorMessage = json?.getStringOrNull("errorMessage")
        withContext(Dispatchers.Main) {
            onFailure(errorMessage)
        }
    }
}
