package app.compose.extensions

import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Zoom, pan (and optionally rotation) of one piece of content, changed by pinch and drag
 * gestures. The scale stays between 1 and [maxScale]; at scale 1 the content sits unmoved.
 */
class ZoomAndPanState(val maxScale: Float = 5f) {
    var scale by mutableStateOf(1f)
        private set
    var offset by mutableStateOf(Offset.Zero)
        private set
    var rotation by mutableStateOf(0f)
        private set
    /** The intrinsic size of the shown image, once it is known. */
    var imageSize by mutableStateOf(Size.Unspecified)
        private set

    /** A new image starts unzoomed. */
    @JvmName("applyImageSize")
    fun setImageSize(size: Size) {
        if (size != imageSize) {
            imageSize = size
            reset()
        }
    }

    fun reset() {
        scale = 1f
        offset = Offset.Zero
        rotation = 0f
    }

    /** Pinch and drag input; a drag only pans while zoomed in, so at scale 1 it reaches a pager. */
    internal val transformableState = TransformableState { zoom, pan, turn -> transform(pan, zoom, turn) }

    private fun transform(pan: Offset, zoom: Float, turn: Float) {
        scale = (scale * zoom).coerceIn(1f, maxScale)
        offset = if (scale == 1f) Offset.Zero else offset + pan
        rotation += turn
    }
}

@Composable
fun rememberZoomAndPanState(maxScale: Float = 5f): ZoomAndPanState = remember { ZoomAndPanState(maxScale) }

fun Modifier.zoomAndPan(state: ZoomAndPanState, rotationEnabled: Boolean = true): Modifier =
    transformable(state.transformableState, canPan = { state.scale > 1f }).graphicsLayer {
        scaleX = state.scale
        scaleY = state.scale
        translationX = state.offset.x
        translationY = state.offset.y
        rotationZ = if (rotationEnabled) state.rotation else 0f
    }
