package ixvario.screen

import androidx.compose.runtime.Composable
import app.core.AppConfig
import app.main.StringIds
import r1.g_2
import x0.K0_2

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
        } ?: g_2.a(StringIds.ixvario_title)

        K0_2.b(pageTitle)
    }
}
