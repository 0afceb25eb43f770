package ixvario.screen

import androidx.compose.runtime.Composable
import app.core.AppConfig
import app.main.StringIds
import androidx.compose.material.Text
import androidx.compose.ui.res.stringResource

// ============================================================================
// Composable Functions - Compose UI components for the Ixvario feature
// ============================================================================

/**
 * Object containing Compose composables for the Ixvario screen.
 */
object IxvarioComposables {

    val screenContent: @Composable () -> Unit = {
        // Resolve page title with config override support
        val pageTitle = AppConfig.currentUserSettings.getString {
            ixvarioPageTitle
        } ?: stringResource(StringIds.ixvario_title)

        Text(pageTitle)
    }
}
