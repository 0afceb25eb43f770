package app.util

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.FontRes
import androidx.annotation.StringRes

fun Context.getColor(@ColorRes resource: Int): Int {
    return U1.b_2.c(this, resource)
}

fun Context.getFontOrThrow(@FontRes resource: Int): Typeface {
    // Throws NullPointerException when the font lookup returns null.
    return V1.h_2.h(this, resource)!!
}

fun Context.getDrawableOrThrow(@DrawableRes resource: Int): Drawable {
    // Throws NullPointerException when the drawable lookup returns null.
    return U1.b_2.e(this, resource)!!
}

fun Context.getStringResource(@StringRes resource: Int): String =
    resources.getString(resource)
