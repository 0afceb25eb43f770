/*
 * Builds a paged image viewer from photo items by passing their image URLs to the base screen with
 * a page indicator. It also supplies a zoomable page that receives the items, the shared selection
 * list and the overlay flag.
 */
package app.photoalbum.viewer

import app.imageviewer.ImageViewerScreen
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.photoalbums.PhotoItem

class PhotoViewerPager(images: List<PhotoItem>,
    imageUrlToStartOn: String,
    showShareButton: Boolean,
    selectedImageIds: SnapshotStateList<String>,
    showOverlay: Boolean) : ImageViewerScreen(
    images.map { it.image },
    imageUrlToStartOn,
    showPageIndicator = true,
    showShareButton
) {
    // Created on the first getImageView call and reused afterwards.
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
        selectedImageIds: SnapshotStateList<String>,
        showOverlay: Boolean,
        imageUrlToStartOn: String
    ): ZoomablePhotoPage {
        val index = getImageUrls().indexOf(imageUrlToStartOn)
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
