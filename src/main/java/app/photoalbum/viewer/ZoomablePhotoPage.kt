package app.photoalbum.viewer

import S2.e_2
import S2.s_2
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.ZoomAndPanState
import app.imageviewer.ImageZoomScreenView
import app.loader.loaderOverlay
import app.model.FieldList
import app.photoalbums.PhotoItem
import app.photoalbums.SelectionToggle
import app.ui.color.Color2
import j0.h0_2

class ZoomablePhotoPage(context: Context,
    lifecycleOwner: LifecycleOwner,
    pageIndex: Int,
    private val images: List<PhotoItem>,
    private val selectedImageIds: FieldList,
    private val showOverlay: Boolean
) : ImageZoomScreenView(context, lifecycleOwner, pageIndex) {
    @Composable
    override fun renderImage(imageUrl: String, zoomAndPanState: ZoomAndPanState) {
        // The zoom state gets the image size only in the d_2 state. The loader is drawn only in
        // the c_3 state.
        val imageState = s_2.a(imageUrl)
        if (imageState.y() is e_2.c_2.c_3) {
            loaderOverlay(color = Color2.pastelPurple)
        } else if (imageState.y() is e_2.c_2.d_2) {
            zoomAndPanState.setImageSize(imageState.intrinsicSize)
        }
        Box(
            modifier = h0_2.b(Modifier.fillMaxSize()),
            contentAlignment = Alignment.Center
        ) {
            ImageWithOverlayPainter(
                imagePainter = imageState
            )
        }
    }

    @Composable
    override fun BoxScope.renderPageOverlay(urlAtPageIndex: String) {
        if (showOverlay) {
            // imageId is null when no item's image matches the page URL. The toggle then changes
            // nothing.
            val imageId = remember(images, urlAtPageIndex) {
                images.find { it.image == urlAtPageIndex }?.id
            }
            // The key is a snapshot from toList(), so an add or remove on the same
            // selectedImageIds instance recomputes selected on the next recomposition.
            var selected = remember(imageId, selectedImageIds.toList()) {
                selectedImageIds.contains(imageId)
            }
            SelectionToggle(modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(15.dp),
                isSelected = selected,
                onClick = remember(imageId, this@ZoomablePhotoPage) {
                    {
                        // This reads the list at click time, not the remembered selected value, so
                        // repeated taps alternate correctly. Only selectedImageIds changes; the
                        // toggle follows through the key above.
                        if (imageId != null) {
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
