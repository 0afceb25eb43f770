/*
 * Builds Material switch colours from the app theme; each default that is not passed is derived
 * from the colours before it.
 */
package app.ui.compose

import androidx.compose.material.ContentAlpha
import androidx.compose.material.SwitchColors
import androidx.compose.material.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import ui.theme.AppTheme

/**
 * Later defaults read earlier parameters, so passing only checkedThumbColor also changes the
 * checked track and both disabled checked colours. Each track gets its alpha through copy, which
 * replaces any alpha it had rather than multiplying it. A disabled checked track is first set to
 * ContentAlpha.disabled and composited over the surface. Its alpha is then set to 0.54, the same
 * as the enabled track.
 */
object ZMSwitchDefaults {
    // Disabled variants: the enabled colour at disabled alpha, composited over the surface. The
    // track alphas apply to the disabled tracks as well.
    @Composable
    fun colors(
        checkedThumbColor: Color = AppTheme.colors.secondary,
        checkedTrackColor: Color = checkedThumbColor,
        checkedTrackAlpha: Float = 0.54f,
        uncheckedThumbColor: Color = AppTheme.colors.surface,
        uncheckedTrackColor: Color = AppTheme.colors.inactive,
        uncheckedTrackAlpha: Float = 0.38f,
        disabledCheckedThumbColor: Color = checkedThumbColor.copy(alpha = ContentAlpha.disabled).compositeOver(AppTheme.colors.surface),
        disabledCheckedTrackColor: Color = checkedTrackColor.copy(alpha = ContentAlpha.disabled).compositeOver(AppTheme.colors.surface),
        disabledUncheckedThumbColor: Color = uncheckedThumbColor.copy(alpha = ContentAlpha.disabled).compositeOver(AppTheme.colors.surface),
        disabledUncheckedTrackColor: Color = uncheckedTrackColor.copy(alpha = ContentAlpha.disabled).compositeOver(AppTheme.colors.surface)
    ): SwitchColors = SwitchDefaults.colors(
        checkedThumbColor = checkedThumbColor,
        checkedTrackColor = checkedTrackColor.copy(alpha = checkedTrackAlpha),
        uncheckedThumbColor = uncheckedThumbColor,
        uncheckedTrackColor = uncheckedTrackColor.copy(alpha = uncheckedTrackAlpha),
        disabledCheckedThumbColor = disabledCheckedThumbColor,
        disabledCheckedTrackColor = disabledCheckedTrackColor.copy(alpha = checkedTrackAlpha),
        disabledUncheckedThumbColor = disabledUncheckedThumbColor,
        disabledUncheckedTrackColor = disabledUncheckedTrackColor.copy(alpha = uncheckedTrackAlpha)
    )
}
