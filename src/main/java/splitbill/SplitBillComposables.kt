/*
 * Keeps a single composable lambda that calls ListCellChevron as trailing row content, and
 * getCellContent hands back that same stored lambda on every call.
 */
package splitbill

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import app.ui.compose.DefaultListCellChevron
import app.ui.compose.ListCellChevron

internal object SplitBillComposables {
    // Trailing content of a group member's list cell
    private val cellContent: @Composable RowScope.() -> Unit = {
        ListCellChevron()
    }

    fun getCellContent(): @Composable RowScope.() -> Unit = cellContent
}
