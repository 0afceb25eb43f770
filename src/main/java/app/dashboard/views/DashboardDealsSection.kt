package app.dashboard.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.config.DashboardStructureItem
import app.main.StringIds
import app.promo.PromoItem
import app.ui.compose.ZMSmallCardsDashboardSection

@Composable
fun DashboardDealsSection(
    dealsSectionViewModel: DealsSectionViewModel,
    dashboardStructureItem: DashboardStructureItem,
) {
    ZMSmallCardsDashboardSection(
        items = dealsSectionViewModel.scope,
        spec = dashboardStructureItem,
        title = stringResource(StringIds.dealsSectionTitle),
        labels = { title },
        subtitles = { subtitle },
        onItemClick = { it: PromoItem -> dealsSectionViewModel.onAction.invoke(it) },
        onDismiss = dealsSectionViewModel.onRefresh,
        isExpanded = dealsSectionViewModel.loading,
        isSelected = dealsSectionViewModel.visible,
    )
}
