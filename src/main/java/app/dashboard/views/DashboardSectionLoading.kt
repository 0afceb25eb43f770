/*
 * Shows a small centered circular progress indicator in the theme's primary color, used as a
 * section's loading placeholder. Its 15dp padding gives the section some height while it loads.
 */
package app.dashboard.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ui.theme.AppTheme

@Composable
fun DashboardSectionLoading() {
    Box(Modifier.fillMaxWidth().padding(15.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            Modifier.size(20.dp),
            color = AppTheme.colors.primary,
            strokeWidth = 2.dp
        )
    }
}
