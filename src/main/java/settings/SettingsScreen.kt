/*
 * Shows a settings page with two rows: one opens the app's system settings and one pushes the
 * privacy statement page. SettingsScreen builds the view once and assigns its two callbacks.
 * SettingsView keeps them as plain vars and the Compose content calls them on tap, so they stay
 * no-ops until the screen assigns them.
 */
package settings

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import app.main.StringIds
import app.ui.compose.textListCell
import app.ui.compose.topAppBarAndStatusBar
import app.util.IntentUtils
import nl.fentevex.base.screens.base.ComposeHostScreen
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreen
import ui.theme.AppTheme
import ui.theme.provideTheme

/**
 * The settings tab of the freshmen and houses part: the app's system settings (notifications,
 * permissions) and the privacy statement.
 */
class SettingsScreen : DeferredActionScreen() {
    /**
     * Built lazily on the first createView call; later calls return the same view with the same
     * callbacks.
     */
    private val settingsView by lazy {
        SettingsView(context, this).apply {
            onOpenAppSettings = { IntentUtils.openAppSettings(context) }
            // Nothing is pushed when the screen has no parent container.
            onOpenPrivacyStatement = { parentContainer?.push(TextPageScreen.createPrivacyStatement()) }
        }
    }

    override fun createView(): SettingsView = settingsView
}

/**
 * Hosts the settings list in a ComposeView; the callbacks are the only link back to the screen.
 */
class SettingsView(context: Context, lifecycleOwner: LifecycleOwner) : ComposeHostScreen(context, lifecycleOwner) {
    var onOpenAppSettings: () -> Unit = {}
    var onOpenPrivacyStatement: () -> Unit = {}

    init {
        // Makes the compose content fill its parent before setupView attaches it.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
                    topAppBarAndStatusBar(title = { Text(stringResource(StringIds.settingsTabTitle)) })
                    // The lambda reads the onOpenAppSettings property at tap time, so a callback
                    // assigned after setContent still takes effect.
                    textListCell(title = stringResource(StringIds.openSettings), onClick = { onOpenAppSettings() })
                    Divider(color = AppTheme.colors.divider)
                    textListCell(title = stringResource(StringIds.privacyStatement), onClick = { onOpenPrivacyStatement() })
                }
            }
        }
    }
}
