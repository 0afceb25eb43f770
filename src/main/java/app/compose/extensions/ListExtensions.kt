package app.compose.extensions

import androidx.compose.runtime.Composable
import app.core.AppDimens
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
fun listContentPadding(addBottom: Boolean = false): PaddingValues {
    val safe = WindowInsets.navigationBars.union(WindowInsets.displayCutout)
    return (when (addBottom) {
        false -> safe
        // With addBottom, AppDimens.listBottomPadding is added at the bottom of the base padding.
        true -> safe.add(WindowInsets(bottom = AppDimens.listBottomPadding))
    }).asPaddingValues()
}

/**
 * Update items of one list with the other.
 */
fun <T> SnapshotStateList<T>.replaceAll(elements: Collection<T>) {
    clear()
    addAll(elements)
}

/**
 * Using [key] in both lists, replace each current element by the updated element with the same key,
 * keeping the old element where no update exists.
 */
fun <T, K> SnapshotStateList<T>.mergeUpdatedElements(updatedElements: Collection<T>, key: (T) -> K) {
    // associateBy keeps the last update for a duplicate key. Updates whose key matches no current
    // element are not added.
    val new = updatedElements.associateBy(key)
    // map builds the new list from the old contents before replaceAll clears them.
    replaceAll(map { old -> new[key(old)] ?: old })
}
