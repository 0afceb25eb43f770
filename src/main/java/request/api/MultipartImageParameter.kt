/*
 * Attaches an image file as a multipart file part under the key, using the file's name and a media
 * type that defaults to JPEG.
 */
package request.api

import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

data class MultipartImageParameter(
    private val key: String,
    private val file: File?,
    private val fileType: String = "image/jpeg",
) : RequestParameter {

    companion object {
        /**
         * Only a local picker image with a file gives a parameter; any other image, or null, gives
         * null, which BaseRequest drops.
         */
        fun create(key: String, image: ImagePickerImage?): MultipartImageParameter? {
            val imageData = (image as? LocalImagePickerImage)
                ?.file
                ?: return null
            return MultipartImageParameter(
                key = key,
                file = imageData
            )
        }
    }

    override fun apply(builder: MultipartBody.Builder) {
        // A null file adds no part.
        if (file != null) {
            builder.addFormDataPart(
                key, file.name, file.asRequestBody(fileType.toMediaType())
            )
        }
    }
}
