package splitbill

import androidx.compose.runtime.Composable
import app.ui.compose.ListCellChevron
import j0.W_2

internal object SplitBillComposables {
    // Trailing content of a group member's list cell
    private val cellContent: @Composable W_2.() -> Unit = {
        ListCellChevron()
    }

    /**
     * Always returns the same lambda instance held in cellContent.
     */
    fun getCellContent(): @Composable W_2.() -> Unit = cellContent
}
