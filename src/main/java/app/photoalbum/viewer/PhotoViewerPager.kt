package app.photoalbum.viewer

import app.imageviewer.ImageViewerScreen
import app.model.FieldList
import app.photoalbums.PhotoItem

class PhotoViewerPager(images: List<PhotoItem>,
    imageUrlToStartOn: String,
    showShareButton: Boolean,
    selectedImageIds: FieldList,
    showOverlay: Boolean) : ImageViewerScreen(
    images.map { it.image },
    imageUrlToStartOn,
    addHost = false,
    showShareButton
) {
    // Built on the first getImageView call, not at construction. That call reads imageUrls and
    // context from ImageViewerScreen.
    private val page by lazy {
        createZoomPage(
            images,
            selectedImageIds,
            showOverlay,
            imageUrlToStartOn
        )
    }

    override fun getImageView() = page

    private fun createZoomPage(
        images: List<PhotoItem>,
        selectedImageIds: FieldList,
        showOverlay: Boolean,
        imageUrlToStartOn: String
    ): ZoomablePhotoPage {
        // indexOf gives -1 when the start URL is not in the list, and -1 is passed on as the page
        // index unchanged.
        val index = imageUrls.indexOf(imageUrlToStartOn)
        return ZoomablePhotoPage(
            context,
            this,
            index,
            images,
            selectedImageIds,
            showOverlay
        )
    }
}
