/*
 * Holds snapshot state for DashboardDealsSection: the PromoItem list and both flags drive
 * recomposition, while the two callbacks are plain vars that default to no-ops.
 */
package app.dashboard.views

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.promo.PromoItem

class DealsSectionViewModel {
    val scope = mutableStateListOf<PromoItem>()
    var loading by mutableStateOf(false)
    var visible by mutableStateOf(false)
    var onRefresh: () -> Unit = {}
    var onAction: (PromoItem) -> Unit = {}
}
