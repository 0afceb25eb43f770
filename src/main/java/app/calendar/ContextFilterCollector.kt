package app.calendar

import kotlinx.coroutines.flow.FlowCollector

/** Passes a pair downstream only when its second value is true. */
class ContextFilterCollector<T>(
    private val downstream: FlowCollector<Pair<T, Boolean>>,
) : FlowCollector<Pair<T, Boolean>> {
    override suspend fun emit(value: Pair<T, Boolean>) {
        // Pairs with a false flag are discarded, not held for later.
        if (value.second) {
            downstream.emit(value)
        }
    }
}
