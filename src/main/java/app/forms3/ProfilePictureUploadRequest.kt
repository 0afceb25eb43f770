package app.forms3

import app.core.AppConfig
import app.compose.extensions.awaitJsonObject
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ixvario.model.UserProfile
import app.network.HeaderInterceptors
import app.network.ProgressRequestBody
import app.network.UnauthorizedInterceptor
import nl.fentevex.base.networking.requests.NetworkRequest
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import app.util.getStringOrThrow
import app.util.getStringOrDefault

/**
 * Uploads a profile picture to the server as a multipart form request.
 *
 * Parts:
 *   - `image` — the JPEG file, named `photo.jpg`
 *
 * Headers: [HeaderInterceptors.appUserHeaderInterceptor] + [HeaderInterceptors.authInterceptor].
 *
 * The response body is parsed into a [UserProfile].
 *
 * Upload progress is reported via [callbackProgress].
 *
 * @param image            JPEG file to upload.
 * @param callbackProgress Called with the upload progress. Defaults to no-op.
 * @param onSuccess        Called on the main thread with the parsed [UserProfile] on success.
 * @param onFailure        Called on the main thread on failure.
 */
class ProfilePictureUploadRequest(
    private val image: File,
    private val callbackProgress: (Float) -> Unit = {},
    private val onSuccess: (UserProfile) -> Unit,
    private val onFailure: () -> Unit
) : NetworkRequest() {
    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))
        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))
        // Headers and the 401 handler are registered before execute(), so constructing this object
        // sends the request with them already in place.
        execute()
    }

    override fun buildRequest(): Request {
        // Each progress update is forwarded to callbackProgress, which defaults to a no-op. The
        // part is sent as image/jpeg whatever the file holds.
        val requestBody = ProgressRequestBody(image, { progress ->
            callbackProgress(progress)
        }, "image/jpeg")

        // The field name "image" and the filename "photo.jpg" are fixed, so the local file's own
        // name never reaches the server.
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("image", "photo.jpg", requestBody)
            .build()

        return Request
            .Builder()
            .url(
                AppConfig.instance.urls.apiGeneralUrlWithPath("profilepictureupdate")
            )
            .post(multipart)
            .build()
    }

    // Every outcome is delivered on the main thread, so the callbacks may touch the UI.
    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(response: Response) {
        try {
            val json = response.body!!.awaitJsonObject()
            json.getStringOrDefault("imageUrl")
            val userProfile = UserProfile(json)
            withContext(Dispatchers.Main) {
                onSuccess(userProfile)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            handleErrorResponse(response)
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }
}
