/*
 * Submits form fields as a multipart POST and passes the JSON reply through a caller-supplied
 * parser, reporting the outcome through callbacks on the main dispatcher. Constructing the object
 * registers header and response transformers and then calls execute(), so no separate start call
 * is needed. buildRequest turns the body map into parts. handleResponse, handleErrorResponse and
 * handleException each end in exactly one of onSuccess or onFailure.
 */
package app.forms

import app.compose.extensions.awaitJsonObject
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

class FormParseRequest(
    private val formId: String,
    private val body: MutableMap<String, Any?>,
    private val submitUrl: String?,
    private val parseItemFunction: (json: JSONObject) -> Any?,
    private val onSuccess: (parsedItem: Any?) -> Unit,
    private val onFailure: (String?) -> Unit
) : NetworkRequest() {

    init {
        this.requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        this.requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        this.responseTransformers.add(UnauthorizedInterceptor.interceptor(context))

        // Called after the transformers are added, so they are registered before the request
        // starts.
        execute()
    }

    override fun buildRequest(): Request {
        val formBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)

        for ((key, value) in body) {
            // Files are always labelled image/jpeg. Types not matched below, such as null, Long or
            // Double, are sent as an empty string.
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

        // OkHttp's MultipartBody.Builder.build throws when no part was added, so an empty map
        // still gets one empty part.
        if (body.isEmpty()) formBuilder.addFormDataPart("", "")

        val requestBody: MultipartBody = formBuilder.build()

        // submitUrl takes priority. Otherwise formId "42" yields the path "forms/42/submit", which
        // apiUrlWithPath resolves against the API base.
        val url = submitUrl ?: "forms/$formId/submit"

        return Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath(url))
            .post(requestBody)
            .build()
    }

    /**
     * The exception is not passed on, so the caller gets onFailure with no message.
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
        try {
            val json = response.body!!.awaitJsonObject()
            // A JSONException here, thrown either while reading the body or by parseItemFunction,
            // is sent to handleErrorResponse, so the caller gets onFailure instead of onSuccess.
            val parsedItem = parseItemFunction(json)

            withContext(Dispatchers.Main) {
                onSuccess(parsedItem)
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
        // The safe calls leave errorMessage null when the body or parsed object is null.
        val errorMessage = json?.getStringOrNull("errorMessage")
        withContext(Dispatchers.Main) {
            onFailure(errorMessage)
        }
    }
}
