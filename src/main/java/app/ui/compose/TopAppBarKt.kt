/*
 * Draws a Material top app bar, optionally stacked under ZMStatusBar in one full-width Column with
 * a soft drop shadow. topAppBarAndStatusBar and ZMTopAppBarAndStatusBar only pass their arguments
 * on to topAppBarAndStatusBarWithPartShadow. When callers leave them out, the icon flag is derived
 * from the background, and the content color from the background and that flag.
 */
package app.ui.compose

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import ui.theme.AppTheme
import app.compose.extensions.coloredShadow

@Composable
fun topAppBar(modifier: Modifier = Modifier, title: @Composable () -> Unit = {}, navigationIcon: @Composable (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}, backgroundColor: Color = AppTheme.colors.topBar, statusBarIcons: Boolean = defaultStatusBarIconsDark(backgroundColor), contentColor: Color = defaultContentColorFor(backgroundColor, statusBarIcons), ) {
    statusBarColor(statusBarIcons)
    // Only the content color is animated, so a new contentColor fades in while backgroundColor
    // changes at once.
    val c by animateColorAsState(contentColor, label = "TopAppBar content color")
    Box(Modifier.fillMaxWidth()) {
        TopAppBar(
            title = {
                ProvideTextStyle(AppTheme.typography.title.copy(color = LocalContentColor.current)) {
                    // Inside TopAppBar, LocalContentColor holds the animated color, so the title
                    // text fades along with the icons.
                    title()
                }
            },
            modifier = modifier,
            navigationIcon = navigationIcon,
            actions = {
                CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
                    // Actions are drawn at ContentAlpha.high, whatever alpha is provided around
                    // them.
                    actions()
                }
            },
            backgroundColor = backgroundColor,
            contentColor = c,
            elevation = 0.dp,
        )
    }
}

/**
 * statusBarVisible only sets the shadow strength: true gives shadowAlpha 1f and false gives 0f,
 * which turns the shadow off.
 */
@Composable
fun topAppBarAndStatusBar(modifier: Modifier = Modifier, title: @Composable () -> Unit = {}, navigationIcon: @Composable (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}, backgroundColor: Color = AppTheme.colors.topBar, statusBarIcons: Boolean = defaultStatusBarIconsDark(backgroundColor), contentColor: Color = defaultContentColorFor(backgroundColor, statusBarIcons), statusBarVisible: Boolean = true, ) = topAppBarAndStatusBarWithPartShadow(modifier, title, navigationIcon, actions, backgroundColor, statusBarIcons, contentColor, shadowAlpha = if (statusBarVisible) 1f else 0f)

/**
 * contentColor is not a parameter here, so it is always the default computed from this background
 * and icon flag.
 */
@Composable
fun ZMTopAppBarAndStatusBar(modifier: Modifier = Modifier, title: @Composable () -> Unit = {}, navigationIcon: @Composable (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}, backgroundColor: Color = AppTheme.colors.topBar, statusBarIcons: Boolean = defaultStatusBarIconsDark(backgroundColor), statusBarVisible: Boolean = true) =
    topAppBarAndStatusBar(modifier, title, navigationIcon, actions, backgroundColor, statusBarIcons, statusBarVisible = statusBarVisible)

/**
 * The caller's modifier goes on the Column, not on the TopAppBar. zIndex 9999 draws the bar above
 * its siblings so its shadow covers the content next to it.
 */
@Composable
fun topAppBarAndStatusBarWithPartShadow(modifier: Modifier = Modifier, title: @Composable () -> Unit = {}, navigationIcon: @Composable (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}, backgroundColor: Color = AppTheme.colors.topBar, statusBarIcons: Boolean = defaultStatusBarIconsDark(backgroundColor), contentColor: Color = defaultContentColorFor(backgroundColor, statusBarIcons), shadowAlpha: Float = 1f, ): Unit = modifier.fillMaxWidth().zIndex(9999f).partShadow(shadowAlpha).let { m ->
    Column(m) {
        ZMStatusBar(backgroundColor)
        topAppBar(title = title, navigationIcon = navigationIcon, actions = actions, backgroundColor = backgroundColor, statusBarIcons = statusBarIcons, contentColor = contentColor)
    }
}

// Content color for the opaque background (theme top bar color when transparent); white on dark themes without dark status bar icons.
@Composable
private fun defaultContentColorFor(backgroundColor: Color, statusBarIcons: Boolean): Color {
    val colors = AppTheme.colors
    val opaqueBackground = backgroundColor.takeIf { it != Color.Transparent }?.copy(alpha = 1f)
    // Example: Color.Transparent falls back to the theme's topBar color, while red at alpha 0.5 is
    // looked up as opaque red.
    var color = colors.colorForRole(opaqueBackground ?: AppTheme.colors.topBar)
    if (AppTheme.colors.isDark && !statusBarIcons) {
        color = Color.White
    }
    return color
}

/**
 * A white background (luminance 1.0) gives true in a dark theme and false in a light one, whatever
 * the background.
 */
@Composable
private fun defaultStatusBarIconsDark(backgroundColor: Color): Boolean = backgroundColor.luminance() > 0.5f && AppTheme.colors.isDark

/**
 * The shadow alpha is 0.2 times the clamped input: 1 gives 0.2, 0.5 gives 0.1, and 3 is clamped to
 * 1. At 0 or below the shadow is disabled.
 */
fun Modifier.partShadow(alpha: Float): Modifier = coloredShadow(color = Color.Black, alpha = 0.2f * alpha.coerceIn(0.0f, 1f), offsetY = 2.dp, blurRadius = 12.dp, enabled = alpha > 0f)
