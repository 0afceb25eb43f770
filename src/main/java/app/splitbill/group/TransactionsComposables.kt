package app.splitbill.group

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.core.AppDimens
import app.ui.compose.showEmptyView

object TransactionsComposables {
    /**
     * Vertical padding is twice the standard value, which sets the empty state apart from the list
     * edges.
     */
    val transactionsItemContent: @Composable (LazyItemScope.() -> Unit) = {
        showEmptyView(modifier = Modifier.padding(horizontal = AppDimens.horizontalPadding, vertical = 2 * AppDimens.verticalPadding))
    }
}
