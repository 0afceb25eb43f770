/*
 * Holds Compose snapshot state for PromoBanner entries: changes to the list or either flag
 * recompose readers, and both callbacks default to no-ops.
 */
package app.dashboard.views

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.dating.model.PromoBanner

class ListSectionViewModel {
    val scope = mutableStateListOf<PromoBanner>()
    var loading by mutableStateOf(false)
    var visible by mutableStateOf(false)
    var onRefresh: () -> Unit = {}
    var onAction: (PromoBanner) -> Unit = {}
}
