/*
 * Shows a centered, padded empty-state text across the full width. It uses the dashboard's default
 * empty-section string, which is resolved during composition, unless a caller passes its own
 * message instead.
 */
package app.dashboard.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.main.R
import app.ui.compose.EmptyText

@Composable
fun renderEmptyMessage(message: String = stringResource(R.string.dashboard_section_empty)) {
    Box(modifier = Modifier.fillMaxWidth().padding(15.dp), contentAlignment = Alignment.Center) {
        EmptyText(modifier = Modifier.fillMaxWidth(), text = message)
    }
}
