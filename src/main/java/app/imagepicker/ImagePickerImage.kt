package app.imagepicker

/**
 * An image chosen in a picker field: a local file or a remote URL. The source is what the image
 * loader reads; title and file size show in the field's row when known.
 */
sealed interface ImagePickerImage {
    val source: Any
    val title: String?
    val fileSize: Long?
}
