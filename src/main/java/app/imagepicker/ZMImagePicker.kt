/*
 * Lays out one field per image and, below the limit, an upload field; the caller owns the list and
 * receives each changed list through setImages. ZMSingleImagePicker maps one nullable image onto
 * this with limit 1.
 */
package app.imagepicker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ZMSingleImagePicker(
    modifier: Modifier = Modifier,
    image: ImagePickerImage?,
    setImage: (ImagePickerImage?) -> Unit,
    onAddClicked: () -> Unit,
    enabled: Boolean = true
) = ZMImagePicker(
    modifier = modifier,
    images = listOfNotNull(image),
    setImages = { setImage(it.firstOrNull()) },
    limit = 1,
    onAddClicked = onAddClicked,
    enabled = enabled
)

@Composable
fun ZMImagePicker(
    modifier: Modifier = Modifier,
    images: List<ImagePickerImage>,
    setImages: (List<ImagePickerImage>) -> Unit,
    limit: Int?,
    onAddClicked: () -> Unit,
    enabled: Boolean = true
) = Column(
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(10.dp),
    modifier = modifier
) {
    images.forEach {
        // Delete drops every element equal to this one.
        ImagePickerImageField(
            image = it,
            onDeleteClicked = { setImages(images.filter { img -> img != it }) },
            showDelete = enabled
        )
    }

    // A null limit means no cap; with limit 1 and one image, 1 < 1 fails and the upload field
    // hides.
    if (limit == null || images.size < limit) {
        ImagePickerUploadField(onAddClicked = onAddClicked, enabled = enabled)
    }
}
