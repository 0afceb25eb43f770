/*
 * Submits form fields as a multipart POST and reports only success or failure, without reading a
 * successful reply. Construction adds the header and response transformers and then calls
 * execute() immediately. buildRequest maps each body entry to a part. The handle methods deliver
 * the outcome to onSuccess or onFailure on the main dispatcher.
 */
package app.forms

import app.compose.extensions.awaitJsonObjectOrNull
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import app.util.getStringOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.fentevex.base.networking.requests.NetworkRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FormPostRequest(
    private val formId: String,
    private val body: Map<String, Any?>,
    private val submitUrl: String? = null,
    private val onSuccess: () -> Unit,
    private val onFailure: (String?) -> Unit
) : NetworkRequest() {

    init {
        this.requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        this.requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        this.responseTransformers.add(UnauthorizedInterceptor.interceptor(context))

        // Runs last, after every transformer has been registered.
        execute()
    }

    override fun buildRequest(): Request {
        val formBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)

        for ((key, value) in body) {
            // Each File is sent as image/jpeg. Null and any type without its own branch become an
            // empty string.
            when (value) {
                is java.io.File -> formBuilder.addFormDataPart(key, value.name, value.asRequestBody("image/jpeg".toMediaType()))
                is String -> formBuilder.addFormDataPart(key, value)
                is Int -> formBuilder.addFormDataPart(key, value.toString())
                is Boolean -> formBuilder.addFormDataPart(key, value.toString())
                is JSONObject -> formBuilder.addFormDataPart(key, value.toString())
                is JSONArray -> formBuilder.addFormDataPart(key, value.toString())
                else -> formBuilder.addFormDataPart(key, "")
            }
        }

        // Adds one empty part so build, which requires at least one part, still succeeds for an
        // empty map.
        if (body.isEmpty()) formBuilder.addFormDataPart("", "")

        val requestBody: MultipartBody = formBuilder.build()

        // With no submitUrl, a formId of "7" gives "forms/7/submit".
        val urlPath = submitUrl ?: "forms/$formId/submit"

        return Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath(urlPath))
            .post(requestBody)
            .build()
    }

    /**
     * Any exception leads to onFailure(null), with no server message.
     */
    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure(null)
        }
    }

    /**
     * Act on a succesful response.
     */
    override suspend fun handleResponse(response: Response) {
        // The response body is never read here; reaching this method is enough to call onSuccess.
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
    override suspend fun handleErrorResponse(response: Response) {
        val json = response.body?.awaitJsonObjectOrNull()
        // onFailure receives the errorMessage field when it is present, otherwise null.
        val errorMessage = json?.getStringOrNull("errorMessage")
        withContext(Dispatchers.Main) {
            onFailure(errorMessage)
        }
    }
}
