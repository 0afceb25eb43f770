package images

import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import coil.request.ImageRequest

/** Shows a plain [color] while the image loads, when it fails and when there is no image. */
fun ImageRequest.Builder.colorPlaceholder(color: Color): ImageRequest.Builder = ColorDrawable(color.toArgb()).let {
    placeholder(it).error(it).fallback(it)
}
