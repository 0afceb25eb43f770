/*
 * Shows the profile page title, using profilePageTitle from the current user settings' strings
 * config when it is non-null. Otherwise it falls back to the bundled profile title string, and the
 * text is always colored with the theme's text color.
 */
package app.forms3

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.config.StringsConfig
import app.core.AppConfig
import app.main.StringIds
import ui.theme.AppTheme

object ProfileTitleComposable {
    @Composable
    fun RenderContent() {
        val texts = AppConfig.currentUserSettings
        val text = texts.getString(ProfileTitleComposable::resolveText) ?: stringResource(StringIds.profileTitle)
        Text(
            text = text,
            color = AppTheme.colors.text
        )
    }

    private fun resolveText(config: StringsConfig): String? = config.profilePageTitle
}
