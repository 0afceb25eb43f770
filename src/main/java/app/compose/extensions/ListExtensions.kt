package app.compose.extensions

import androidx.compose.runtime.Composable
import app.core.AppDimens
import j0.N_2
import j0.d0_2
import j0.f0_2
import j0.j0_2
import K0.m_2

@Composable
fun listContentPadding(addBottom: Boolean = false): N_2 {
    val safe = f0_2.h(j0_2.c(d0_2.a), j0_2.b(d0_2.a))
    return f0_2.e(when (addBottom) {
        false -> safe
        // With addBottom, AppDimens.listBottomPadding is added at the bottom of the base padding.
        true -> f0_2.d(safe, f0_2.c(bottom = AppDimens.listBottomPadding))
    })
}

/**
 * Update items of one list with the other.
 */
fun <T> m_2<T>.replaceAll(elements: Collection<T>) {
    clear()
    addAll(elements)
}

/**
 * Using [key] in both lists, replace each current element by the updated element with the same key,
 * keeping the old element where no update exists.
 */
fun <T, K> m_2<T>.mergeUpdatedElements(updatedElements: Collection<T>, key: (T) -> K) {
    // associateBy keeps the last update for a duplicate key. Updates whose key matches no current
    // element are not added.
    val new = updatedElements.associateBy(key)
    // map builds the new list from the old contents before replaceAll clears them.
    replaceAll(map { old -> new[key(old)] ?: old })
}
