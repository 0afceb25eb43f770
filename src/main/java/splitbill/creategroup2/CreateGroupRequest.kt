/*
 * Builds an authenticated request to the splitBill/groups path from the group parameters and the
 * picked users, and reports the outcome through three callbacks. Each outcome hook switches to the
 * main dispatcher before calling back, so the screen can update its views directly. An error
 * response with a readable message goes to onFailureWithErrorMessage; any other failure goes to
 * onFailure.
 */
package splitbill.creategroup2

import app.ixvario.model.UserProfile
import okhttp3.Response as ApiCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import request.api.BaseRequest
import request.api.JsonListParameter
import request.api.MultipartImageParameter
import request.api.StringParameter
import request.api.BooleanParameter
import splitbill.creategroup.CreateGroupParameters

/**
 * cardNumber is read through a safe call, so it is null when no member card is set, and users are
 * sent only as a JSON list of their ids.
 */
class CreateGroupRequest(groupParameters: CreateGroupParameters, users: Collection<UserProfile>, private val onSuccess: () -> Unit, private val onFailure: () -> Unit, private val onFailureWithErrorMessage: (String) -> Unit): BaseRequest(
    path = "splitBill/groups",
    requiresAuthentication = true,
    parameters = listOf(
        MultipartImageParameter.create("image", groupParameters.image),
        StringParameter("cardNumber", groupParameters.memberCard?.cardNumber),
        StringParameter("title", groupParameters.groupName),
        StringParameter("text", groupParameters.description),
        BooleanParameter("termsAccepted", groupParameters.termsAccepted),
        JsonListParameter("users", users.map { it.id })
    )
) {
    // Every exception, of any kind, ends in the plain onFailure callback and carries no message.
    override suspend fun handleException(exception: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(content: ApiCall) {
        withContext(Dispatchers.Main) {
            onSuccess()
        }
    }

    override suspend fun handleErrorResponse(content: ApiCall) {
        withContext(Dispatchers.Main) {
            val errorDescription = readErrorMessage(content)
            // When readErrorMessage yields null, this falls back to onFailure, which the screen
            // answers with a retry dialog.
            if (errorDescription != null) {
                onFailureWithErrorMessage(errorDescription)
            } else {
                onFailure()
            }
        }
    }
}
