/*
 * Wraps a downstream collector so that each emitted value is forwarded by withContextUndispatched
 * under the upstream coroutine context.
 */
package app.pririlio

import flow.ValueCollector
import kotlin.coroutines.CoroutineContext
import threadcontext.threadContextElements

class SafeFlowCollector<T>(
    downstream: ValueCollector<T>,
    private val upstream: CoroutineContext,
) : ValueCollector<T> {

    /**
     * Computed once from the upstream context and reused for every emit.
     */
    private val collectContext = threadContextElements(upstream)

    // Forwards each value to the downstream collector
    private val emitBlock: suspend (T) -> Unit = { downstream.emit(it) }

    override suspend fun emit(value: T) {
        return withContextUndispatched(
            context = upstream,
            value = value,
            countOrElement = collectContext,
            block = emitBlock,
        )
    }
}
