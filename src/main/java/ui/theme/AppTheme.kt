/*
 * Supplies the app's theme to composables through composition locals and mirrors part of it into
 * Material's theme. provideTheme reads the configured Theme from AppConfig, themeFromConfig
 * unpacks it, and applyTheme provides the four app locals, then MaterialTheme, then full content
 * alpha, before running content. AppTheme and BaseTheme both delegate to provideTheme with the
 * current role, and components read the values back through the AppTheme object.
 */
package ui.theme

import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Shapes
import androidx.compose.material.Typography
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import app.core.AppConfig
import app.core.Theme
import app.core.UserRole

/**
 * Static locals recompose the whole provided subtree when a value changes, and their defaults
 * serve any composable outside applyTheme.
 */
val LocalAppColors = staticCompositionLocalOf { ThemeColors() }
val LocalAppTypography = staticCompositionLocalOf { AppTypography() }
val LocalAppShapes = staticCompositionLocalOf { AppShapes() }
val LocalAppImages = staticCompositionLocalOf { ThemeImages() }

/** The theme values of the composition, as [applyTheme] provides them. */
object AppTheme {
    val colors: ThemeColors
        @Composable @ReadOnlyComposable get() = LocalAppColors.current
    val typography: AppTypography
        @Composable @ReadOnlyComposable get() = LocalAppTypography.current
    val shapes: AppShapes
        @Composable @ReadOnlyComposable get() = LocalAppShapes.current
    val images: ThemeImages
        @Composable @ReadOnlyComposable get() = LocalAppImages.current
}

@Composable
fun applyTheme(
    colors: ThemeColors,
    typography: AppTypography,
    shapes: AppShapes,
    images: ThemeImages,
    content: @Composable () -> Unit
) {
    CompositionLocalProvider(
        LocalAppColors provides colors,
        LocalAppTypography provides typography,
        LocalAppShapes provides shapes,
        LocalAppImages provides images
    ) {
        // Only the listed slots follow the app theme; the other colors, text styles and the large
        // shape keep Material's defaults.
        MaterialTheme(
            colors = lightColors(
                primary = colors.primary,
                secondary = colors.secondary,
                background = colors.background,
                surface = colors.surface,
                onPrimary = colors.onPrimary,
                onSecondary = colors.onSecondary,
                onBackground = colors.onBackground,
                onSurface = colors.onSurface
            ),
            typography = Typography(
                defaultFontFamily = typography.fontFamily,
                h1 = typography.headline,
                h2 = typography.title,
                h3 = typography.titleMedium,
                h4 = typography.titleSmall,
                subtitle1 = typography.subtitle,
                body1 = typography.body,
                button = typography.button
            ),
            shapes = Shapes(
                small = shapes.small,
                medium = shapes.default
            )
        ) {
            // A content alpha of 1 draws text and icons at their color's full opacity instead of
            // Material's default alpha.
            CompositionLocalProvider(LocalContentAlpha provides 1f) {
                content()
            }
        }
    }
}

@Composable
fun AppTheme(content: @Composable () -> Unit) = provideTheme(content = content)

@Composable
fun BaseTheme(content: @Composable () -> Unit) = provideTheme(content = content)

@Composable
fun provideTheme(
    role: UserRole = UserRole.getCurrentRole(),
    content: @Composable () -> Unit
) {
    // Keyed on role, the theme is read once per role, so a changed AppConfig.appTheme shows only
    // after the role changes or this call leaves composition.
    val themeConfig = remember(role) { AppConfig.appTheme }
    themeFromConfig(themeConfig, content)
}

@Composable
fun themeFromConfig(
    themeConfig: Theme,
    content: @Composable () -> Unit
) {
    applyTheme(
        themeConfig.colors,
        themeConfig.typography,
        themeConfig.shapes,
        themeConfig.images,
        content
    )
}
