package app.photoalbum.viewer

import S2.e_2
import S2.s_2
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
    val imagePainter = s_2.a(imageUrl)
    ImageWithOverlayPainter(modifier, imagePainter, contentScale)
}

@Composable
fun ImageWithOverlayPainter(
    modifier: Modifier = Modifier,
    imagePainter: e_2,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // When this yields null, no draw modifier is added and only the image is drawn.
    val overlayPainter = PhotoOverlayFactory.overlayContent()

    val drawWithContentModifier: Modifier = if (overlayPainter != null) {
        // This is keyed on both painters, so the draw lambda, and with it the modifier, is rebuilt
        // only when one of them changes.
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
    imagePainter: e_2,
    overlayPainter: Painter,
    drawScope: ContentDrawScope
) {
    // The image content is drawn first, so the overlay lands on top of it.
    drawScope.drawContent()
    // No overlay is drawn until the image painter reaches the d_2 state.
    if(imagePainter.y() is e_2.c_2.d_2 ) {
        PhotoOverlayFactory.overlayPainterFactory.invoke(
            drawScope,
            imagePainter,
            overlayPainter
        )
    }
}
