package app.calendar

import A0.s1_2
import l0.A_2
import m7.c_2
import m7.d_2
import m7.e_2

/**
 * Emits the values of this flow only while [A_2.t] of the context is at most 10.
 */
context(context: A_2)
fun <T> c_2<T>.collectWithContext(): c_2<T> {
    val contexts = s1_2.p { context.t() }
    val flow = e_2.v(
        this,
        contexts
    ) { it, activeContexts ->
        it to (activeContexts <= 10)
    }
    // Values are dropped while the check is false. Then only the first element is passed on,
    // restoring type T.
    val filtered = object : c_2<Pair<T, Boolean>> {
        override suspend fun a(collector: d_2<Pair<T, Boolean>>) {
            flow.a(ContextFilterCollector(collector))
        }
    }
    return object : c_2<T> {
        override suspend fun a(collector: d_2<T>) {
            filtered.a(ContextMapCollector(collector))
        }
    }
}
