/*
 * Shows the dashboard's career section by handing one ListSectionViewModel's state and callbacks
 * to the shared dashboardSection composable.
 */
package app.dashboard.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.config.DashboardStructureItem
import app.main.StringIds
import app.ui.compose.dashboardSection

@Composable
fun DashboardCareerSection(
    careerSectionViewModel: ListSectionViewModel,
    dashboardStructureItem: DashboardStructureItem
) {
    // The all button is wired to the view model's onRefresh. Each clicked item is forwarded
    // unchanged to onAction. Every item's title and subtitle come straight from its own fields.
    dashboardSection(
        showAll = careerSectionViewModel.visible,
        isLoading = careerSectionViewModel.loading,
        dashboardStructureItem = dashboardStructureItem,
        items = careerSectionViewModel.scope,
        onAllButtonClicked = careerSectionViewModel.onRefresh,
        defaultTitle = stringResource(StringIds.career_section_title),
        title = { it.title },
        subtitle = { it.subtitle },
        onItemClick = { item ->
            careerSectionViewModel.onAction.invoke(item)
        }
    )
}
