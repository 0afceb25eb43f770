/*
 * Sends edited profile fields to users/me as an authenticated request whose parameters are a
 * multipart image part plus string fields. BaseRequest runs the call and reports through the three
 * overrides below. Each override switches to the main dispatcher before invoking a callback, so
 * onSuccess and onFailure can update UI state.
 */
package app.belrarex.profile

import okhttp3.Response as ApiCall
import app.compose.extensions.formatDateTimePattern
import app.imagepicker.ImagePickerImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import request.api.BaseRequest
import request.api.MultipartImageParameter
import request.api.StringParameter
import java.time.OffsetDateTime

/**
 * Birthday goes out date-only as yyyy-MM-dd, dropping time and offset. Infix is sent as "prefix",
 * the key BelraRexUser reads back.
 */
class UpdateProfileRequest(
    image: ImagePickerImage?,
    firstName: String,
    infix: String,
    lastName: String,
    phoneNumber: String,
    time: OffsetDateTime?,
    introduction: String,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit
) : BaseRequest(
    // the first constructor parameter keeps its default value
    path = "users/me",
    requiresAuthentication = true,
    parameters = listOf(
        MultipartImageParameter.create("image", image),
        StringParameter("firstName", firstName),
        StringParameter("prefix", infix),
        StringParameter("lastName", lastName),
        StringParameter("phone", phoneNumber),
        StringParameter("birthday", time?.formatDateTimePattern("yyyy-MM-dd")),
        StringParameter("introduction", introduction)
    )
) {
    /**
     * An error response and a thrown exception both end in onFailure, so callers cannot tell them
     * apart.
     */
    override suspend fun handleErrorResponse(response: ApiCall) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleException(exception: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    /**
     * Success only signals completion: the response is not parsed, so no updated BelraRexUser is
     * passed back.
     */
    override suspend fun handleResponse(response: ApiCall) {
        withContext(Dispatchers.Main) {
            onSuccess()
        }
    }
}
