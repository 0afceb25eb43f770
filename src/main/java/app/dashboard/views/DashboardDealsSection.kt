/*
 * Renders PromoItem entries by passing a DealsSectionViewModel's list, flags and callbacks to
 * dashboardSection, with loading driving isLoading and visible driving showAll.
 */
package app.dashboard.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.config.DashboardStructureItem
import app.main.StringIds
import app.promo.PromoItem
import app.ui.compose.dashboardSection

@Composable
fun DashboardDealsSection(
    dealsSectionViewModel: DealsSectionViewModel,
    dashboardStructureItem: DashboardStructureItem,
) {
    // onAction is looked up on every click, but onRefresh is passed as it stood at composition; it
    // is a plain var, so reassigning it does not cause recomposition.
    dashboardSection(
        items = dealsSectionViewModel.scope,
        dashboardStructureItem = dashboardStructureItem,
        defaultTitle = stringResource(StringIds.dealsSectionTitle),
        title = { it.title },
        subtitle = { it.subtitle },
        onItemClick = { it: PromoItem -> dealsSectionViewModel.onAction.invoke(it) },
        onAllButtonClicked = dealsSectionViewModel.onRefresh,
        isLoading = dealsSectionViewModel.loading,
        showAll = dealsSectionViewModel.visible,
    )
}
