package app.activateaccount

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.main.R
import layout.ButtonScope
import resources.StringResources
import ui.theme.AppTheme

/**
 * Text slots for the activation screen: the enter-code summary and the activate button label.
 */
object ActivateAccountScreenComposables {

    val summaryLambda: @Composable () -> Unit = {
        Text(StringResources.getString(R.string.text_enter_code))
    }

    val buttonLambda: @Composable ButtonScope.() -> Unit = {
        Text(
            StringResources.getString(R.string.text_activate_button),
            style = AppTheme.typography.button
        )
    }
}
