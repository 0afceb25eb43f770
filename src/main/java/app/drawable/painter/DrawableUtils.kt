/*
 * Shared helpers for the painter: a Handler on the main looper, created on first use, and a
 * conversion of a drawable's intrinsic size to a Compose Size.
 */
package app.drawable.painter

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.geometry.Size

/**
 * Lazy without locking.
 */
internal val mainHandler by lazy(LazyThreadSafetyMode.NONE) { Handler(Looper.getMainLooper()) }
/**
 * For example, a 24 x 48 drawable gives Size(24f, 48f), while a width of -1 gives
 * Size.Unspecified.
 */
internal val Drawable.intrinsicSize: Size
    get() = if (intrinsicWidth >= 0 && intrinsicHeight >= 0) {
        Size(intrinsicWidth.toFloat(), intrinsicHeight.toFloat())
    } else {
        Size.Unspecified
    }
