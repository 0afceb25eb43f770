/*
 * Sends an authenticated report for one profile to the dating/profiles/{id}/report path. The
 * reason goes as a string parameter and each picked image as a multipart part. Parameters are
 * built once in the constructor. The response hooks send success to onSuccess, and both error
 * responses and exceptions to onFailure.
 */
package dating.report

import app.imagepicker.LocalImagePickerImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import request.api.BaseRequest
import request.api.MultipartImageParameter
import request.api.RequestParameter
import request.api.StringParameter

class DatingReportRequest(
    profileId: String,
    reason: String,
    media: List<Any>,
    private val onSuccess: () -> Unit,
    private val onFailure: () -> Unit
) : BaseRequest(
    path = "dating/profiles/$profileId/report",
    requiresAuthentication = true,
    parameters = run {
        /**
         * Example: media [x, imageA], where x is not a LocalImagePickerImage, yields parameters
         * reason and image1. Entries that are not images get no part at all.
         */
        val params = mutableListOf<RequestParameter>(
            StringParameter("reason", reason)
        )
        // Each image is named after its position in the full media list
        params.addAll(
            media.filterIsInstance<LocalImagePickerImage>().mapIndexed { index, image ->
                MultipartImageParameter("image${media.indexOf(image)}", image.file)
            }
        )
        params
    }
) {

    override suspend fun handleResponse(response: Response) {
        // Each callback runs on the main dispatcher, so callers may touch views from it.
        withContext(Dispatchers.Main) {
            onSuccess()
        }
    }

    override suspend fun handleErrorResponse(response: Response) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    override suspend fun handleException(exception: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

}
