/*
 * Describes an image by URL, which is also its source; title and size default to null.
 */
package app.imagepicker

data class RemoteImagePickerImage(
    val url: String,
    override val title: String? = null,
    override val fileSize: Long? = null
) : ImagePickerImage {
    override val source: Any
        get() = url
}
