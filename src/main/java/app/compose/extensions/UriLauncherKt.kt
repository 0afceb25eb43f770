package app.compose.extensions

import android.content.ActivityNotFoundException
import androidx.compose.ui.platform.UriHandler

public fun UriHandler.openUriSafely(uri: String) {
    val urlToOpen = uri.ensureHttpScheme()

    // If no app can handle the URI, the error is logged and nothing opens.
    try {
        openUri(urlToOpen)
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
    }
}
