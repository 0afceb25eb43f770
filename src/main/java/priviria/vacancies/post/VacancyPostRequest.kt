/*
 * Describes the network call that creates or updates a vacancy and routes its outcome back to UI
 * callbacks. The constructor turns the form values into the path and parameter list given to
 * BaseRequest. The three handle overrides map an exception, a parsed response or an error response
 * onto onSuccess, onFailure or onFailureWithMessage.
 */
package priviria.vacancies.post

import okhttp3.Response as ApiCall
import app.compose.extensions.awaitJsonObjectOrNull
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.RemoteImagePickerImage
import app.util.getStringOrNull
import dalnono.PriviRiaVacancy
import dalnono.PriviRiaVacancyCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import parsing.ResponseParser
import request.api.BaseRequest
import request.api.BooleanParameter
import request.api.MultipartImageParameter
import request.api.StringParameter

/**
 * With vacancyId "42" the path is priviria/vacancies/42; with null it is priviria/vacancies. The
 * parameter list can hold null entries: useExistingImage appears only when editing, and the image
 * part only for a local image.
 */
class VacancyPostRequest(
    vacancyId: String?,
    category: PriviRiaVacancyCategory?,
    title: String,
    subtitle: String,
    description: String,
    image: ImagePickerImage?,
    private val onSuccess: (vacancy: PriviRiaVacancy) -> Unit,
    private val onFailure: () -> Unit,
    private val onFailureWithMessage: (errorMessage: String) -> Unit,
) : BaseRequest(
    path = "priviria/vacancies${vacancyId?.let { "/$it" } ?: ""}",
    requiresAuthentication = true,
    parameters = listOf(
        StringParameter("category", category?.id),
        StringParameter("title", title),
        StringParameter("subtitle", subtitle),
        StringParameter("description",
            description),
        if (vacancyId != null) BooleanParameter("useExistingImage", image is RemoteImagePickerImage) else null,
        (image as? LocalImagePickerImage)?.let { MultipartImageParameter("image", it.file) },
    ),
) {
    override suspend fun handleException(exception: Exception) {
        // The screen's callbacks change views, so each one is invoked on the main dispatcher.
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleResponse(call: ApiCall) {
        val vacancy = ResponseParser.parse(call, PriviRiaVacancy.Parser::parse)
        withContext(Dispatchers.Main) {
            // A body the parser cannot turn into a vacancy counts as a plain failure, not a
            // success.
            if (vacancy != null) onSuccess(vacancy) else onFailure()
        }
    }

    override suspend fun handleErrorResponse(call: ApiCall) {
        // If any step yields null (no body, no JSON object or no errorMessage string), the generic
        // retry failure is used instead of the message dialog.
        val errorMessage = call.body?.awaitJsonObjectOrNull()?.getStringOrNull("errorMessage")
        if (errorMessage != null) {
            withContext(Dispatchers.Main) {
                onFailureWithMessage(errorMessage)
            }
        }
        else withContext(Dispatchers.Main) {
            onFailure()
        }
    }
}
