/*
 * Holds three composable lambdas as object properties, so each screen that uses them shares the
 * same instances. They are the save-button label, a scaling swipe-refresh indicator and a
 * full-width, padded empty-list placeholder.
 */
package ixvario.edit.item

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.main.StringIds
import androidx.compose.foundation.layout.RowScope
import app.ui.compose.EmptyText
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.SwipeRefreshState

object ComposableSingletons {
    val buttonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringIds.saveButton))
    }

    /**
     * The height is passed as the indicator's second argument, its refresh trigger distance, and
     * scale = true turns on the scaling animation.
     */
    val stateContent: @Composable (SwipeRefreshState, Dp) -> Unit = { state: SwipeRefreshState, height: Dp ->
        SwipeRefreshIndicator(
            state,
            height,
            scale = true
        )
    }

    /**
     * Meant as a lazy-list item, shown when the list has no entries.
     */
    val itemContent: @Composable LazyItemScope.() -> Unit = {
        EmptyText(
            modifier = Modifier.fillMaxWidth().padding(20.dp)
        )
    }
}
