/*
 * Builds Material button colour sets from the app theme, deriving each content colour from its
 * background.
 */
package app.ui.compose

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ui.theme.AppTheme

object ZMButtonDefaults {
    // Each content colour defaults to the role colour of the background resolved before it.
    @Composable
    fun buttonColors(
        backgroundColor: Color = AppTheme.colors.primary,
        contentColor: Color = AppTheme.colors.colorForRole(backgroundColor),
        disabledBackgroundColor: Color = AppTheme.colors.buttonDisabled,
        disabledContentColor: Color = AppTheme.colors.colorForRole(disabledBackgroundColor)
    ): ButtonColors = ButtonDefaults.buttonColors(backgroundColor, contentColor, disabledBackgroundColor, disabledContentColor)

    /**
     * Only the background changes: the content colour then follows colorForRole of the approve
     * colour, and the disabled pair keeps its defaults.
     */
    @Composable
    fun approveButtonColors(): ButtonColors = buttonColors(AppTheme.colors.approve)

    /**
     * Same as the approve variant, with the destructive colour as the background.
     */
    @Composable
    fun destructiveButtonColors(): ButtonColors = buttonColors(AppTheme.colors.destructive)
}
