/*
 * Adapts a local File to ImagePickerImage, reading size and name from the file on each access.
 */
package app.imagepicker

import java.io.File

data class LocalImagePickerImage(val file: File) : ImagePickerImage {
    override val fileSize: Long
        get() = file.length()

    override val source: Any
        get() = file

    override val title: String?
        get() = file.name
}
