package app.calendar

import kotlinx.coroutines.flow.FlowCollector

/** Passes the first value of each pair downstream. */
class ContextMapCollector<T>(
    private val downstream: FlowCollector<T>,
) : FlowCollector<Pair<T, Boolean>> {
    override suspend fun emit(value: Pair<T, Boolean>) {
        // In collectWithContext this only receives pairs whose flag was true.
        downstream.emit(value.first)
    }
}
