package app.dashboard.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.config.DashboardStructureItem
import app.main.StringIds
import app.suspensions.SectionLabels
import app.ui.compose.ZMSmallCardsDashboardSection

@Composable
fun DashboardSuspensionsSection(
    suspensionsSectionViewModel: AlbumActionsState,
    dashboardStructureItem: DashboardStructureItem,
) {
    ZMSmallCardsDashboardSection(
        items = suspensionsSectionViewModel.items,
        spec = dashboardStructureItem,
        title = stringResource(StringIds.suspensionsSectionTitle),
        labels = { primary },
        subtitles = { secondary },
        onItemClick = { it: SectionLabels -> suspensionsSectionViewModel.onItemClick.invoke(it) },
        onDismiss = suspensionsSectionViewModel.onDismiss,
        isExpanded = suspensionsSectionViewModel.isExpanded,
        isSelected = suspensionsSectionViewModel.isSelected,
    )
}
