/*
 * Supplies composable content that renders the search page title as a single Text.
 */
package app.search

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.core.AppConfig
import app.main.StringIds
import androidx.compose.material.Text

object SearchComposables {

    val composableContent: @Composable () -> Unit = {
        with(AppConfig.currentUserSettings) {
            // A null configured title falls back to the StringIds.search string resource.
            Text(getString { searchPageTitle } ?: stringResource(StringIds.search))
        }
    }

}
