package app.deals

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.core.AppConfig
import app.main.StringIds

/**
 * An object property is created once, so every caller reuses the same composable lambda.
 */
object DealsListSingletons {

    /** Shows the configured deals page title, or the default title when none is configured. */
    val content: @Composable (() -> Unit) = {
        val pageTitle = AppConfig.currentUserSettings
            .getString { dealsPageTitle }
            ?: stringResource(StringIds.dealsTitle)
        Text(pageTitle)
    }

}
