/*
 * Draws a fixed button label from a string resource. It starts from the theme's button style but
 * forces 12sp bold text with a 16sp line height. DashboardSingletons exposes it as a RowScope
 * lambda.
 */
package dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.main.R
import ui.theme.AppTheme

object ButtonContentLambda {
    @Composable
    fun drawButton(scope: RowScope) {
        Text(
            text = stringResource(R.string.button_text),
            style = AppTheme.typography.button.copy(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
            ),
        )
    }
}
