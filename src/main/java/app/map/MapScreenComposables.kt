/*
 * Provides the map title composable, which shows the user's configured map page title or, when
 * that is null, a bundled string resource.
 */
package app.map

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.core.AppConfig
import app.main.StringIds

object MapScreenComposables {

    val mapTitleLambda: @Composable () -> Unit = {
        val text = AppConfig.currentUserSettings.getString { mapPageTitle }
            ?: stringResource(StringIds.K9)

        Text(text = text)
    }
}
