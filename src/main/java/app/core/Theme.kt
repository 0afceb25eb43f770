package app.core

import ui.theme.AppShapes
import ui.theme.AppTypography
import ui.theme.ThemeColors
import ui.theme.ThemeImages

/** One look of the app (members, alumni, lustrum or intro week), as AppConfig holds it. */
class Theme(
    val colors: ThemeColors = ThemeColors(),
    val typography: AppTypography = AppTypography(),
    val shapes: AppShapes = AppShapes(),
    val images: ThemeImages = ThemeImages(),
)
