/*
 * Picks the dashboard title from the current user settings' strings config, read through textOf.
 * When that yields null, it uses the bundled dashboard_title string resource instead.
 */
package dashboard

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.R
import app.config.StringsConfig
import app.core.AppConfig

object TextContentLambda {
    private fun textOf(strings: StringsConfig): String? = strings.dashboardTitle

    @Composable
    fun drawText() {
        val text = AppConfig.currentUserSettings.getString(::textOf)
            ?: stringResource(R.string.dashboard_title)
        Text(
            text = text,
        )
    }
}
