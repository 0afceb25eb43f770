/*
 * Adapts an Android Drawable to a Compose Painter. Alpha, color filter and layout direction are
 * applied directly to the drawable, and each draw sets its bounds to the drawing area. While
 * remembered, a callback turns drawable invalidations into Compose redraws through a state counter
 * that onDraw reads. It also schedules animation frames on the main handler. Forgetting or
 * abandoning the painter stops the animation and removes the callback.
 */
package app.drawable.painter

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asAndroidColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.withSave
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt

/**
 * A [Painter] that draws an Android [Drawable] and drives its callbacks while it is remembered.
 */
internal class DrawablePainter(val drawable: Drawable) : Painter(), RememberObserver {
    /**
     * Its value has no meaning; only its changes matter.
     */
    private var invalidateCount: Int by mutableStateOf(0)

    private val intrinsicSizeState = mutableStateOf(drawable.intrinsicSize)
    override val intrinsicSize: Size get() = intrinsicSizeState.value

    /**
     * Created on the first onRemembered, when it is attached to the drawable.
     */
    private val callback: Drawable.Callback by lazy { DrawableCallback() }

    init {
        // A negative intrinsic width or height means the drawable has no intrinsic size. In that
        // case bounds are set only when drawing.
        if (drawable.intrinsicWidth >= 0 && drawable.intrinsicHeight >= 0) {
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        }
    }

    override fun applyAlpha(alpha: Float): Boolean {
        // For example, alpha 0.5 gives 127.5, which rounds to 128. The coerce keeps out-of-range
        // alpha inside 0..255.
        drawable.alpha = (alpha * 255).roundToInt().coerceIn(0, 255)
        return true
    }

    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        drawable.colorFilter = colorFilter?.asAndroidColorFilter()
        return true
    }

    override fun applyLayoutDirection(layoutDirection: LayoutDirection): Boolean {
        val direction = when (layoutDirection) {
            LayoutDirection.Ltr -> View.LAYOUT_DIRECTION_LTR
            LayoutDirection.Rtl -> View.LAYOUT_DIRECTION_RTL
        }
        // Returns setLayoutDirection's result, which reports whether the drawable changed.
        return drawable.setLayoutDirection(direction)
    }

    override fun DrawScope.onDraw() {
        drawIntoCanvas { canvas ->
            invalidateCount // Read this state so that this block will be invalidated when it changes
            // Bounds follow the draw size and are rounded to whole pixels, so 100.6 becomes 101.
            drawable.setBounds(0, 0, size.width.roundToInt(), size.height.roundToInt())
            canvas.withSave { drawable.draw(canvas.nativeCanvas) }
        }
    }

    /**
     * A remember that is abandoned gets the same cleanup as one that is forgotten.
     */
    override fun onAbandoned() = onForgotten()

    override fun onForgotten() {
        (drawable as? Animatable)?.stop()
        drawable.setVisible(false, false)
        drawable.callback = null
    }

    override fun onRemembered() {
        drawable.callback = callback
        drawable.setVisible(true, true)
        (drawable as? Animatable)?.start()
    }

    private inner class DrawableCallback : Drawable.Callback {
        override fun invalidateDrawable(d: Drawable) {
            // Trigger a redraw and re-read the intrinsic size on every invalidation
            invalidateCount++
            intrinsicSizeState.value = drawable.intrinsicSize
        }

        override fun scheduleDrawable(d: Drawable, what: Runnable, time: Long) {
            // Drawable scheduling times use the uptime clock, the same base that postAtTime
            // expects.
            mainHandler.postAtTime(what, time)
        }

        override fun unscheduleDrawable(d: Drawable, what: Runnable) {
            mainHandler.removeCallbacks(what)
        }
    }
}
