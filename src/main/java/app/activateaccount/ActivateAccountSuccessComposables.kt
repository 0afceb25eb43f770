/*
 * Holds composable lambdas for the activation success screen: the success title, shown as the top
 * bar title, and a go-to-login label with button typography, shown as the login button's content.
 */
package app.activateaccount

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.main.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.res.stringResource
import ui.theme.AppTheme

object ActivateAccountSuccessComposables {

    val contentLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.text_activate_success_title))
    }

    val buttonLambda: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.text_go_to_login),
            style = AppTheme.typography.button
        )
    }
}
