/*
 * Builds the authenticated multipart request that sends a new registration to the register path
 * and routes each outcome to one of three callbacks on the main thread. Exceptions, and error
 * responses without a readable message, go to onFailure; error responses that carry a message go
 * to onFailureWithErrorMessage.
 */
package app.registration

import okhttp3.Response as ApiCall
import app.compose.extensions.formatDateTimePattern
import app.imagepicker.ImagePickerImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import request.api.BaseRequest
import request.api.BooleanParameter
import request.api.MultipartImageParameter
import request.api.StringParameter
import java.time.OffsetDateTime

/**
 * The form's infix is sent under the key prefix. The birth date is reduced to a yyyy-MM-dd string,
 * so an OffsetDateTime on 7 March 1990 becomes 1990-03-07, and a null date gives a null birthday
 * value.
 */
class RegistrationRequest(
    image: ImagePickerImage?,
    firstName: String,
    infix: String,
    lastName: String,
    emailAddress: String,
    phoneNumber: String,
    time: OffsetDateTime?,
    introduction: String,
    hasAcceptedPrivacyStatement: Boolean,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit,
    private val onFailureWithErrorMessage: (String) -> Unit
) : BaseRequest(
    path = "register",
    requiresAuthentication = true,
    parameters = listOf(
        MultipartImageParameter.create("image", image),
        StringParameter("firstName", firstName),
        StringParameter("prefix", infix),
        StringParameter("lastName", lastName),
        StringParameter("email", emailAddress),
        StringParameter("phone", phoneNumber),
        StringParameter("birthday", time?.formatDateTimePattern("yyyy-MM-dd")),
        StringParameter("introduction", introduction),
        BooleanParameter("hasAcceptedPrivacyStatement", hasAcceptedPrivacyStatement),
    )
) {
    override suspend fun handleException(exception: Exception) {
        withContext(Dispatchers.Main) { onFailure() }
    }

    override suspend fun handleResponse(response: ApiCall) {
        withContext(Dispatchers.Main) { onSuccess() }
    }

    /**
     * Main is entered before the message is read, so both branches run there.
     */
    override suspend fun handleErrorResponse(response: ApiCall) {
        withContext(Dispatchers.Main) {
            val errorMessage = readErrorMessage(response)
            if (errorMessage != null) {
                onFailureWithErrorMessage(errorMessage)
            } else {
                onFailure()
            }
        }
    }

}
