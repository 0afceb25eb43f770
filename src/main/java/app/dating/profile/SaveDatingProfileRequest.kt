/*
 * Sends the user's dating profile to dating/profiles/me as an authenticated request. Form values
 * become request parameters in a companion function, and the outcome is reported through onSuccess
 * or onFailure on the main dispatcher.
 */
package app.dating.profile

import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.RemoteImagePickerImage
import okhttp3.Response as ApiCall
import parsing.ResponseParser
import app.util.jsonObjectOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import dating.DatingGender
import dating.DatingProfile
import request.api.BaseRequest
import request.api.JsonArrayParameter
import request.api.JsonListParameter
import request.api.MultipartImageParameter
import request.api.RequestParameter
import request.api.StringParameter

class SaveDatingProfileRequest(
    description: String,
    identifiesAs: DatingGender?,
    genderPreferences: List<DatingGender>,
    media: List<ImagePickerImage>,
    private val onSuccess: (DatingProfile) -> Unit,
    private val onFailure: () -> Unit
) : BaseRequest(
    path = "dating/profiles/me",
    requiresAuthentication = true,
    parameters = buildParameters(
        description = description,
        identifiesAs = identifiesAs,
        genderPreferences = genderPreferences,
        media = media
    )
) {
    override suspend fun handleException(exception: Exception) {
        withContext(Dispatchers.Main) { onFailure() }
    }

    override suspend fun handleResponse(response: ApiCall) {
        // A response that cannot be parsed into a DatingProfile is also reported through
        // onFailure.
        val parsed = ResponseParser.parse(response, DatingProfile.Companion::fromJSON)
        withContext(Dispatchers.Main) {
            if (parsed != null) onSuccess(parsed) else onFailure()
        }
    }

    override suspend fun handleErrorResponse(response: ApiCall) {
        withContext(Dispatchers.Main) { onFailure() }
    }

    private companion object {
        /**
         * Lives in the companion because it is evaluated as a superclass constructor argument,
         * before any instance exists.
         */
        fun buildParameters(
            description: String,
            identifiesAs: DatingGender?,
            genderPreferences: List<DatingGender>,
            media: List<ImagePickerImage>
        ): List<RequestParameter> {

            // identifiesAs is sent by its id and genderPreferences as a JSON list of ids.
            val baseParameters = listOf(
                StringParameter("description", description),
                StringParameter("identifiesAs", identifiesAs?.id),
                JsonListParameter("genderPreferences", genderPreferences.map { it.id })
            )

            // New images are referenced by the key of their multipart part below
            val mediaObjects = media.mapIndexed { index, image ->
                when (image) {
                    is LocalImagePickerImage -> jsonObjectOf("status" to "new", "key" to "image$index")
                    is RemoteImagePickerImage -> jsonObjectOf("status" to "existing", "url" to image.url)
                }
            }

            val mediaParameter = JsonArrayParameter("media", mediaObjects)

            // Each new image becomes a multipart part named after its position in the full media
            // list, matching its key in the media array. Example: media [remote A, local f1,
            // remote B, local f2] gives entries existing A, new image1, existing B, new image3,
            // and parts image1 = f1 and image3 = f2.
            val imageParameters = media
                .filterIsInstance<LocalImagePickerImage>()
                .map { image -> MultipartImageParameter("image${media.indexOf(image)}", image.file) }

            return baseParameters + mediaParameter + imageParameters
        }
    }
}
