/*
 * Gates this flow on list scroll: each value is paired with whether the offset is at most 10,
 * ContextFilterCollector drops false pairs, and ContextMapCollector unwraps the rest.
 */
package app.calendar

import androidx.compose.runtime.snapshotFlow
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/**
 * Emits the values of this flow only while [LazyListState.firstVisibleItemScrollOffset] of the context is at most 10.
 */
context(context: LazyListState)
fun <T> Flow<T>.collectWithContext(): Flow<T> {
    val contexts = snapshotFlow { context.firstVisibleItemScrollOffset }
    // Combine emits again when either side changes, so scrolling from offset 15 back to 5 re-sends
    // the latest value.
    val flow = combine(
        this,
        contexts
    ) { it, activeContexts ->
        it to (activeContexts <= 10)
    }
    val filtered = object : Flow<Pair<T, Boolean>> {
        override suspend fun collect(collector: FlowCollector<Pair<T, Boolean>>) {
            flow.collect(ContextFilterCollector(collector))
        }
    }
    return object : Flow<T> {
        override suspend fun collect(collector: FlowCollector<T>) {
            filtered.collect(ContextMapCollector(collector))
        }
    }
}
