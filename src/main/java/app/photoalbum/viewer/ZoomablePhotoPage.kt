/*
 * Renders one zoomable photo page. It loads the image with a Coil painter, reports the loaded size
 * to the zoom state and shows the image with its overlay, and it can also place a selection toggle
 * in the bottom-end corner. Selection lives in the shared snapshot list of image ids, so a toggle
 * here is seen by every reader of that list.
 */
package app.photoalbum.viewer

import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.ZoomAndPanState
import app.imageviewer.ImageZoomScreenView
import app.ui.compose.LoaderOverlay
import app.photoalbums.PhotoItem
import app.photoalbums.SelectionToggle

class ZoomablePhotoPage(context: Context,
    lifecycleOwner: LifecycleOwner,
    pageIndex: Int,
    private val images: List<PhotoItem>,
    private val selectedImageIds: SnapshotStateList<String>,
    private val showOverlay: Boolean
) : ImageZoomScreenView(context, lifecycleOwner, pageIndex) {
    @Composable
    override fun renderImage(imageUrl: String, zoomAndPanState: ZoomAndPanState) {
        // The zoom state gets the image size only in the Success state. The loader is drawn only in
        // the Loading state.
        val imageState = rememberAsyncImagePainter(imageUrl)
        if (imageState.state is AsyncImagePainter.State.Loading) {
            LoaderOverlay(loaderColor = Color(0xFFB39EB5))
        } else if (imageState.state is AsyncImagePainter.State.Success) {
            zoomAndPanState.setImageSize(imageState.intrinsicSize)
        }
        Box(
            modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            contentAlignment = Alignment.Center
        ) {
            // The painter created above is passed in, so the state checks and the drawn image
            // refer to the same load.
            ImageWithOverlayPainter(
                imagePainter = imageState
            )
        }
    }

    @Composable
    override fun BoxScope.renderPageOverlay(urlAtPageIndex: String) {
        if (showOverlay) {
            // Maps the page URL to the first item with that image; with no match the id is null
            // and clicking the toggle does nothing.
            val imageId = remember(images, urlAtPageIndex) {
                images.find { it.image == urlAtPageIndex }?.id
            }
            // Keying on a copy of the list recomputes the flag whenever the list contents change,
            // such as after this page's own toggle.
            var selected = remember(imageId, selectedImageIds.toList()) {
                selectedImageIds.contains(imageId)
            }
            SelectionToggle(modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(15.dp),
                isSelected = selected,
                onClick = remember(imageId, this@ZoomablePhotoPage) {
                    {
                        if (imageId != null) {
                            // Toggles membership: an id that is already present is removed,
                            // otherwise it is added, so this toggle never adds the same id twice.
                            if (selectedImageIds.contains(imageId)) {
                                selectedImageIds.remove(imageId)
                            } else {
                                selectedImageIds.add(imageId)
                            }
                        }
                    }
                }
            )

        }
    }

}
