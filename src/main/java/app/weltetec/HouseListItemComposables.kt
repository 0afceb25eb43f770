/*
 * Supplies the trailing chevron slot content that clickable house list cells place at the end of
 * their row.
 */
package app.weltetec

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.ui.compose.ListCellChevron

internal object HouseListItemComposables {

    val contentView: (@Composable RowScope.() -> Unit) = {
        ListCellChevron()
    }
}
