package splitbill.creategroup2

import app.ixvario.model.UserProfile
import okhttp3.Response as ApiCall
import j7.c0_2
import j7.i_2
import request.api.BaseRequest
import request.api.JsonListParameter
import request.api.MultipartImageParameter
import request.api.StringParameter
import request.api.BooleanParameter
import splitbill.creategroup.CreateGroupParameters

/**
 * Sends the group as a POST to splitBill/groups, with the image as a multipart part. Only user ids
 * are sent, and they are mapped when the request is built. A null memberCard sends a null
 * cardNumber.
 */
class CreateGroupRequest(groupParameters: CreateGroupParameters, users: Collection<UserProfile>, private val onSuccess: () -> Unit, private val onFailure: () -> Unit, private val onFailureWithErrorMessage: (String) -> Unit): BaseRequest(
    url = "splitBill/groups",
    isPost = true,
    parameters = listOf(
        MultipartImageParameter.create("image", groupParameters.image),
        StringParameter("cardNumber", groupParameters.memberCard?.cardNumber),
        StringParameter("title", groupParameters.groupName),
        StringParameter("text", groupParameters.description),
        BooleanParameter("termsAccepted", groupParameters.termsAccepted),
        JsonListParameter("users", users.map { it.id })
    )
) {
    // An exception carries no server message, so only the generic onFailure callback is used.
    override suspend fun handleException(exception: Exception) {
        i_2.g(c0_2.c()) {
            onFailure()
        }
    }

    override suspend fun handleResponse(content: ApiCall) {
        i_2.g(c0_2.c()) {
            onSuccess()
        }
    }

    // A server error with a description goes to onFailureWithErrorMessage. Without one it falls
    // back to onFailure, so the caller can still offer a retry.
    override suspend fun handleErrorResponse(content: ApiCall) {
        i_2.g(c0_2.c()) {
            val errorDescription = getErrorDescription(content)
            if (errorDescription != null) {
                onFailureWithErrorMessage(errorDescription)
            } else {
                onFailure()
            }
        }
    }
}
