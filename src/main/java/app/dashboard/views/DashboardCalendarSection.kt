/*
 * Renders the calendar section of the dashboard: a header with a refresh action, then a spinner, a
 * card of event rows or an empty message, depending on the view model's state.
 * DashboardSectionHeader supplies the title and action, and DashboardSectionLoading supplies the
 * spinner. The view model supplies the state flags, the event list and the callbacks.
 */
package app.dashboard.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.config.DashboardStructureItem
import app.compose.extensions.shadowWithGravity
import app.compose.extensions.drawColoredShadow
import app.main.StringIds
import app.core.AppDimens
import calendar.list.CalendarListItemCell
import ui.theme.AppTheme

@Composable
fun DashboardCalendarSection(viewModel: CardsSectionViewModel, dashboardStructureItem: DashboardStructureItem) {
    Box(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(vertical = AppDimens.verticalPadding)) {
            DashboardSectionHeader(
                dashboardStructureItem,
                defaultTitle = stringResource(StringIds.dashboardCalendarTitle),
                onAction = viewModel.onRefresh
            )

            when {
                // Loading is checked first, so the spinner replaces the card even when the list
                // still holds events.
                viewModel.loading -> {
                    DashboardSectionLoading()
                }
                // Only a non-empty list reaches the card branch, so the forEachIndexed below
                // always draws at least one row.
                viewModel.scope.isNotEmpty() -> {
                    // The shadow modifier comes before background and clip, so the clip does not
                    // cut the shadow off. The clip after the background keeps each row's click
                    // ripple inside the 5dp corners. animateContentSize animates the card's height
                    // as rows are added or removed, and heightIn keeps it at least 90dp tall.
                    Column(
                        Modifier
                            .padding(horizontal = AppDimens.horizontalPadding)
                            .fillMaxWidth()
                            .heightIn(min = 90.dp)
                            .drawColoredShadow(alpha = 0.07f, borderRadius = 5.dp, offsetY = 4.dp, shadowRadius = 10.dp)
                            .background(Color.White, RoundedCornerShape(5.dp))
                            .clip(RoundedCornerShape(5.dp))
                            .animateContentSize(),
                        verticalArrangement = Arrangement.Center
                    ) {
                        // Tapping a row passes that row's event to viewModel.onAction. With 3
                        // events the indices are 0, 1 and 2 and size - 1 is 2, so dividers appear
                        // only after rows 0 and 1.
                        viewModel.scope.forEachIndexed { index, event ->
                            CalendarListItemCell(Modifier.fillMaxWidth().clickable { viewModel.onAction(event) }, event)

                            // No divider after the last item
                            if (index != viewModel.scope.size - 1) {
                                Divider(
                                    Modifier.padding(horizontal = AppDimens.horizontalPadding),
                                    color = AppTheme.colors.divider,
                                    thickness = 1.dp
                                )
                            }
                        }
                    }
                }
                else -> {
                    // With no events, the visible flag picks the message: the "empty" string when
                    // true, the "hidden" string when false.
                    renderEmptyMessage(
                        stringResource(
                            if (viewModel.visible) StringIds.dashboardCalendarEmpty else StringIds.dashboardCalendarHidden
                        )
                    )
                }
            }
        }
    }
}
