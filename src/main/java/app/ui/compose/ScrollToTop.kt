package app.ui.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs a [stateChangeEffect] for [key] that scrolls [lazyListState] back to the
 * first item if the list was at the top.
 *
 * @param lazyListState - state of the list to scroll
 * @param key - key for state change effect
 */
@Composable
fun ScrollToTopOnItemsChange(lazyListState: LazyListState, key: Any?) {
    // Work launched here is cancelled when this composable leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // derivedStateOf triggers recomposition only when the first visible index changes.
    val firstVisibleIndex by remember {
        derivedStateOf { lazyListState.firstVisibleItemIndex }
    }
    val isAtTop = remember(firstVisibleIndex) { lazyListState.firstVisibleItemIndex == 0 }

    stateChangeEffect(key) {
        // Scrolls only if the first visible index was 0 at the last recomposition; otherwise the position is
        // kept.
        if (isAtTop) {
            coroutineScope.launch {
                lazyListState.scrollToItem(0)
            }
        }
    }
}
