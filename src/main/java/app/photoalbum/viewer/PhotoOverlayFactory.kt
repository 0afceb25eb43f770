/*
 * Holds the overlay hooks: overlayContent yields the overlay painter, or null for none, and
 * overlayPainterFactory paints it inside a content draw scope. The default painting centres the
 * overlay within the area the fitted image occupies.
 */
package app.photoalbum.viewer

import coil.compose.AsyncImagePainter
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.painter.Painter
import app.compose.extensions.scaleToFit

/**
 * The overlay is drawn only when the image painter is in the Success state; see
 * drawOverlayContent.
 */
object PhotoOverlayFactory {

    val overlayContent: @Composable () -> Painter? = { null }

    val overlayPainterFactory: (
        drawScope: ContentDrawScope,
        imagePainter: AsyncImagePainter,
        overlayPainter: Painter
    ) -> Unit = { drawScope, imagePainter, overlayPainter ->
        drawOverlay(drawScope, imagePainter, overlayPainter)
    }

    private fun drawOverlay(
        drawScope: ContentDrawScope,
        imagePainter: AsyncImagePainter,
        overlayPainter: Painter,
    ) {
        val size = drawScope.size
        val imageSize = imagePainter.intrinsicSize
        // Fits the image into the canvas, then fits the overlay into that fitted image size, so
        // the overlay follows the visible image rather than the whole canvas.
        val scaledImageSize = imageSize.scaleToFit(size.width, size.height)
        val targetSize = overlayPainter.intrinsicSize.scaleToFit(scaledImageSize.width, scaledImageSize.height)
        // Centres the target: a 400x300 canvas with a 100x50 target gives left 150 and top 125.
        val left = (size.width - targetSize.width) / 2f
        val top = (size.height - targetSize.height) / 2f
        drawScope.drawContext.transform.translate(left = left, top = top)
        // The translation is undone in finally, so later drawing in this scope is not offset even
        // if draw throws.
        try {
            with(drawScope) {
                with(overlayPainter) {
                    draw(targetSize)
                }
            }
        } finally {
            // Restore transform
            drawScope.drawContext.transform.translate(left = -left, top = -top)
        }
    }
}
