/*
 * Composable footer for paged lists: a full-width box padded by 15 dp with a spinner centred in
 * the theme's primary colour.
 */
package nl.fentevex.base.screens.base

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ui.theme.AppTheme
import androidx.compose.material3.CircularProgressIndicator

@Composable
fun LoadMoreView() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(15.dp),
        contentAlignment = Alignment.Center,
    ) {
        // No progress value is passed, so the spinner is indeterminate.
        CircularProgressIndicator(
            color = AppTheme.colors.primary
        )
    }
}
