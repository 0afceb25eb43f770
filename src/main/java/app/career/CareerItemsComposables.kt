/*
 * Supplies a composable that shows the careers page title from the current user settings, or the
 * bundled string resource when settings return null.
 */
package app.career

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.core.AppConfig
import app.main.StringIds

object CareerItemsComposables {

    val careerTitleText: @Composable () -> Unit = {
        Text(AppConfig.currentUserSettings.getString {
            careersPageTitle
        } ?: stringResource(StringIds.careersTitle))
    }
}
