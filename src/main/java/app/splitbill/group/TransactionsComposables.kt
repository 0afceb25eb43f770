/*
 * Provides a lazy-list item that renders the shared empty view, padded horizontally by
 * AppDimens.horizontalPadding and vertically by twice AppDimens.verticalPadding.
 */
package app.splitbill.group

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.times
import app.core.AppDimens
import app.ui.compose.ZMLazyListEmptyView

object TransactionsComposables {
    /**
     * The times import enables Int × Dp, so with a 4.dp vertical padding the result is 8.dp.
     */
    val transactionsItemContent: @Composable (LazyItemScope.() -> Unit) = {
        ZMLazyListEmptyView(modifier = Modifier.padding(horizontal = AppDimens.horizontalPadding, vertical = 2 * AppDimens.verticalPadding))
    }
}
