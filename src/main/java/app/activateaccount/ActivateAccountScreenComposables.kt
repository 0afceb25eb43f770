/*
 * Holds composable lambdas for the activation code screen: a summary text prompting for the code,
 * and an activate label styled with the theme's button typography.
 */
package app.activateaccount

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.main.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.stringResource
import ui.theme.AppTheme

object ActivateAccountScreenComposables {

    val summaryLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.text_enter_code))
    }

    val buttonLambda: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.text_activate_button),
            style = AppTheme.typography.button
        )
    }
}
