/*
 * Draws an image through a Coil async painter and, when the overlay factory supplies an overlay
 * painter, paints that overlay on top using a drawWithContent modifier. The URL variant only
 * builds the painter and hands it to the painter variant, so callers that already hold a painter
 * can share it and read its load state.
 */
package app.photoalbum.viewer

import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale

@Composable
fun ImageWithOverlayUrl(
    modifier: Modifier = Modifier,
    imageUrl: String,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val imagePainter = rememberAsyncImagePainter(imageUrl)
    ImageWithOverlayPainter(modifier, imagePainter, contentScale)
}

@Composable
fun ImageWithOverlayPainter(
    modifier: Modifier = Modifier,
    imagePainter: AsyncImagePainter,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val overlayPainter = PhotoOverlayFactory.overlayContent()

    // With no overlay painter the plain Modifier is used, so the Image gets no extra draw step.
    val drawWithContentModifier: Modifier = if (overlayPainter != null) {
        // The draw lambda is remembered per painter pair, so the modifier keeps the same lambda
        // across recompositions until either painter changes.
        val onDraw = remember(imagePainter, overlayPainter) {
            val drawOverlay: ContentDrawScope.() -> Unit = {
                drawOverlayContent(imagePainter, overlayPainter, this)
            }
            drawOverlay
        }
        Modifier.drawWithContent(onDraw)
    } else {
        Modifier
    }

    val contentDescription: String? = null
    // The caller's modifier comes after the fill and the overlay draw step in the chain.
    Image(
        painter = imagePainter,
        contentDescription = contentDescription,
        modifier = Modifier
            .fillMaxSize()
            .then(drawWithContentModifier)
            .then(modifier),
        contentScale = contentScale
    )
}

private fun drawOverlayContent(
    imagePainter: AsyncImagePainter,
    overlayPainter: Painter,
    drawScope: ContentDrawScope
) {
    // The image content is drawn first, so the overlay painted afterwards lands on top of it.
    drawScope.drawContent()
    // No overlay is drawn until the image painter reaches the Success state.
    if(imagePainter.state is AsyncImagePainter.State.Success ) {
        PhotoOverlayFactory.overlayPainterFactory.invoke(
            drawScope,
            imagePainter,
            overlayPainter
        )
    }
}
