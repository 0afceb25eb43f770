package app.dashboard.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.config.DashboardStructureItem
import app.main.StringIds
import app.ui.compose.ZMSmallCardsDashboardSection

/**
 * Binds the career view model's visibility, loading state, items and refresh callback to the
 * shared small-cards section.
 */
@Composable
fun DashboardCareerSection(
    careerSectionViewModel: ListSectionViewModel,
    dashboardStructureItem: DashboardStructureItem
) {
    ZMSmallCardsDashboardSection(
        visible = careerSectionViewModel.visible,
        loading = careerSectionViewModel.loading,
        dashboardStructureItem = dashboardStructureItem,
        listData = careerSectionViewModel.scope,
        onRefresh = careerSectionViewModel.onRefresh,
        title = stringResource(StringIds.career_section_title),
        getTitle = { title },
        getSubtitle = { subtitle },
        onItemClick = { item ->
            careerSectionViewModel.onAction.invoke(item)
        }
    )
}
