package app.calendar

import m7.d_2

/** Passes the first value of each pair downstream. */
class ContextMapCollector<T>(
    private val downstream: d_2<T>,
) : d_2<Pair<T, Boolean>> {
    override suspend fun b(value: Pair<T, Boolean>) {
        // In collectWithContext this only receives pairs whose flag was true.
        downstream.b(value.first)
    }
}
