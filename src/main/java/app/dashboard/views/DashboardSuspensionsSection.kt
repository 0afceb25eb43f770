/*
 * Renders Suspension entries from an AlbumActionsState through dashboardSection: expanded() feeds
 * isLoading, selected() feeds showAll and the result of onDismiss() becomes the all-button
 * handler.
 */
package app.dashboard.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.config.DashboardStructureItem
import app.main.StringIds
import app.models.Suspension
import app.ui.compose.dashboardSection

@Composable
fun DashboardSuspensionsSection(
    suspensionsSectionViewModel: AlbumActionsState,
    dashboardStructureItem: DashboardStructureItem,
) {
    // filterIsInstance drops every item that is not a Suspension, so the list can come out empty;
    // onItemClick() is called again on each click to fetch the handler.
    dashboardSection(
        items = suspensionsSectionViewModel.items().filterIsInstance<Suspension>(),
        dashboardStructureItem = dashboardStructureItem,
        defaultTitle = stringResource(StringIds.suspensionsSectionTitle),
        title = { it.title },
        subtitle = { it.subtitle },
        onItemClick = { it: Suspension -> suspensionsSectionViewModel.onItemClick().invoke(it) },
        onAllButtonClicked = suspensionsSectionViewModel.onDismiss(),
        isLoading = suspensionsSectionViewModel.expanded(),
        showAll = suspensionsSectionViewModel.selected(),
    )
}
