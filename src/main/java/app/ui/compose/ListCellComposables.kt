/*
 * Supplies composable lambdas with RowScope or ColumnScope receivers for list cells: one draws
 * ListCellChevron, the other a small "not available" style tag. Each getter is @Composable and
 * returns a fresh lambda on every read.
 */
package app.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.Text
import app.main.StringIds
import ui.theme.AppTheme

object ListCellComposables {

    val withChevron: (@Composable RowScope.() -> Unit)
        @Composable get() = { ListCellChevron() }

    val notAvailable: (@Composable ColumnScope.() -> Unit)
        /**
         * Draws the listCellTag string on one line in bold 8sp secondary-colored caption text over
         * a surfaceVariant rounded box. Background comes before padding, so the tinted 4dp-corner
         * box also covers the 8dp and 4dp inset around the text.
         */
        @Composable get() = {
            val tagColor = AppTheme.colors.surfaceVariant
            Text(
                text = stringResource(StringIds.listCellTag),
                Modifier
                    .background(tagColor, RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = AppTheme.colors.textSecondary,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = AppTheme.typography.caption.copy(fontSize = 8.sp, fontWeight = FontWeight.Bold),
            )
        }
}
