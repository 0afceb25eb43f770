/*
 * Builds the marker bubble in code as a vertical LinearLayout of two TextViews on a rounded,
 * theme-coloured background.
 */
package app.widgets

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import app.core.AppConfig

/** The bubble shown above a map marker: the item's title and subtitle; the whole bubble is tappable. */
class InfoView(context: Context) : LinearLayout(context) {
    /**
     * Theme colours are read once at construction, so a later theme change does not repaint an
     * existing bubble.
     */
    private val themeColors = AppConfig.appTheme.colors
    private val titleView = TextView(context).apply {
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(themeColors.onSurface.toArgb())
    }
    private val subtitleView = TextView(context).apply { setTextColor(themeColors.subtitle.toArgb()) }

    var title: String
        get() = titleView.text.toString()
        set(value) {
            titleView.text = value
        }

    /** An empty subtitle hides its line. */
    var subtitle: String
        get() = subtitleView.text.toString()
        set(value) {
            subtitleView.text = value
            // GONE removes the line from layout, so the bubble shrinks rather than keeping an
            // empty row.
            subtitleView.visibility = if (value.isEmpty()) GONE else VISIBLE
        }

    init {
        orientation = VERTICAL
        val density = resources.displayMetrics.density
        // Padding is given in dp and converted to pixels: at density 2 the sides get 24px, and the
        // top and bottom get 16px.
        setPadding((12 * density).toInt(), (8 * density).toInt(), (12 * density).toInt(), (8 * density).toInt())
        background = GradientDrawable().apply {
            setColor(themeColors.surface.toArgb())
            // The corner radius is converted the same way, from the theme's dp value to pixels.
            cornerRadius = AppConfig.appTheme.shapes.defaultCornerRadius.value * density
        }
        addView(titleView)
        addView(subtitleView)
    }
}
