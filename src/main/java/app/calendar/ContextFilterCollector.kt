package app.calendar

import m7.d_2

/** Passes a pair downstream only when its second value is true. */
class ContextFilterCollector<T>(
    private val downstream: d_2<Pair<T, Boolean>>,
) : d_2<Pair<T, Boolean>> {
    override suspend fun b(value: Pair<T, Boolean>) {
        // Pairs with a false flag are discarded, not held for later.
        if (value.second) {
            downstream.b(value)
        }
    }
}
