/*
 * Context helpers that fetch colors, fonts, drawables and strings by resource id through the
 * AndroidX compat classes. The font and drawable lookups turn a null result into a
 * NullPointerException through !!.
 */
package app.util

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

fun Context.getColor(@ColorRes resource: Int): Int {
    return ContextCompat.getColor(this, resource)
}

fun Context.getFontOrThrow(@FontRes resource: Int): Typeface {
    return ResourcesCompat.getFont(this, resource)!!
}

fun Context.getDrawableOrThrow(@DrawableRes resource: Int): Drawable {
    return ContextCompat.getDrawable(this, resource)!!
}

fun Context.getStringResource(@StringRes resource: Int): String =
    resources.getString(resource)

/**
 * JvmName gives Java a static method that takes the Context first. Without it, its JVM signature
 * would clash with the extension above.
 */
@JvmName("getStringResourceOf") fun getStringResource(context: Context, @StringRes resource: Int): String = context.getStringResource(resource)
