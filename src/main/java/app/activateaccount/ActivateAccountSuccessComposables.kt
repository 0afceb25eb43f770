package app.activateaccount

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.main.R
import layout.ButtonScope
import resources.StringResources
import ui.theme.AppTheme

/**
 * Text slots for the success screen: the app bar title and the go-to-login button label.
 */
object ActivateAccountSuccessComposables {

    val contentLambda: @Composable () -> Unit = {
        Text(StringResources.getString(R.string.text_activate_success_title))
    }

    val buttonLambda: @Composable ButtonScope.() -> Unit = {
        Text(
            StringResources.getString(R.string.text_go_to_login),
            style = AppTheme.typography.button
        )
    }
}
