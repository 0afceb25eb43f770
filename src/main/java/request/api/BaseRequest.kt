/*
 * Builds a multipart form POST to a path under an API base URL and starts it from its own
 * constructor. Null parameters are dropped, and each remaining one writes its parts into the form
 * body. When authentication is required, two header transformers and an unauthorized-response
 * transformer are registered before execution, so they apply to the first send.
 */
package request.api

import app.compose.extensions.awaitJsonObjectOrNull
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import app.util.getStringOrNull
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response

abstract class BaseRequest(
    private val baseApiPath: String = AppConfig.instance.urls.currentApiBaseUrl,
    private val path: String,
    requiresAuthentication: Boolean,
    parameters: List<RequestParameter?>,
) : NetworkRequest() {

    /**
     * Declared above the init block so it is already set when execute runs.
     */
    private val parameters = parameters.filterNotNull()

    final override fun execute() {
        super.execute()
    }

    override fun buildRequest(): Request {
        val bodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
        parameters.forEach {
            it.apply(bodyBuilder)
        }
        // a multipart body needs at least one part
        if (parameters.isEmpty())
            bodyBuilder.addFormDataPart("", "")
        return Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath(baseApiPath, path))
            .post(bodyBuilder.build())
            .build()
    }

    init {
        if (requiresAuthentication) {
            requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
            requestTransformers.add(HeaderInterceptors.authInterceptor(context))
            responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        }
        execute()
    }

    /**
     * OkHttp counts only status codes 200 to 299 as successful.
     */
    override fun isSuccessful(response: Response): Boolean {
        return response.isSuccessful
    }

    protected suspend fun readErrorMessage(
        response: Response,
    ): String? {
        // Gives null when there is no body, no parsed JSON object, or no errorMessage string.
        val responseBody = response.body ?: return null
        val responseObject = responseBody.awaitJsonObjectOrNull()
        return responseObject?.getStringOrNull("errorMessage")
    }

}
