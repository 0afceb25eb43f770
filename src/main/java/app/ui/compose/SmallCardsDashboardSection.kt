/*
 * Renders one dashboard section: a header, then a loading indicator, a horizontally scrolling row
 * of tappable cards, or an empty-state message. The caller supplies lambdas that turn each item of
 * type T into a card title, a subtitle and a click action. The row measures its own width into
 * remembered state and passes it to every card, which sizes itself from that width.
 */
package app.ui.compose

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.compose.extensions.coloredShadow
import app.compose.extensions.resolvedLineHeight
import app.compose.extensions.withDensity
import app.config.DashboardStructureItem
import app.core.AppDimens
import app.dashboard.views.DashboardSectionHeader
import app.dashboard.views.DashboardSectionLoading
import app.dashboard.views.renderEmptyMessage
import app.main.R
import ui.theme.AppTheme

/**
 * The outer 4 dp padding sits outside the computed width and the inner 4 dp inside it, so each
 * card's content is 8 dp narrower than 42% of the row. For example, a 1000 px row gives a 420 px
 * box. Before the row is first measured, size is zero and the card is 0 wide.
 */
@Composable
private fun dashboardCard(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String,
    enabled: Boolean = true,
    size: IntSize,
    onClick: () -> Unit,
) {
    // Each card takes 42% of the row's measured width
    Box(
        modifier = modifier
            .padding(horizontal = 4.dp)
            .width(width = with(LocalDensity.current) { (size.width * 0.42f).toDp() })
            .padding(horizontal = 4.dp),
    ) {
        // The shadow comes before the clip so the clip does not cut it away. The background and
        // clickable come after the clip, so both follow the rounded shape. Padding comes last, so
        // it insets the content inside the tappable area.
        Column(
            modifier = Modifier
                .coloredShadow(
                    color = Color.Black,
                    alpha = 0.07f,
                    borderRadius = 8.dp,
                    offsetY = 2.dp,
                    shadowRadius = 7.dp,
                )
                .clip(AppTheme.shapes.medium)
                .background(color = Color.White)
                .clickable(enabled = enabled) { onClick() }
                .padding(13.dp),
        ) {
            // Reserve room for two lines of the title
            val titleLineHeight = AppTheme.typography.cardTitle.resolvedLineHeight() * 2.1
            // The fixed height makes one-line and two-line titles take the same space, so cards in
            // a row stay aligned. A line height of 20 reserves 42, which leaves slight slack above
            // two full lines.
            Text(
                text = title,
                modifier = Modifier
                    .height(withDensity { titleLineHeight.toDp() })
                    .fillMaxWidth(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = AppTheme.typography.cardTitle,
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = subtitle,
                color = AppTheme.colors.textSecondary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTheme.typography.cardSubtitle,
            )
        }
    }
}

@Composable
private fun <T> dashboardRow(
    modifier: Modifier = Modifier,
    items: List<T>,
    title: (T) -> String,
    subtitle: (T) -> String,
    onItemClick: (T) -> Unit,
) {
    // This holds the row's measured size and is shared by all cards. It starts at 0×0 and is set
    // by onSizeChanged after layout, which recomposes the cards with the real width.
    val componentSize = remember { mutableStateOf(value = IntSize(0, 0)) }
    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .onSizeChanged { componentSize.value = it },
        contentPadding = PaddingValues(horizontal = 13.dp),
    ) {
        // Each click lambda captures its own item, so a tap reports the card that was tapped.
        items(items = items) { item ->
            dashboardCard(
                title = title(item),
                subtitle = subtitle(item),
                size = componentSize.value,
                onClick = { onItemClick(item) },
            )
        }
    }
}

/**
 * The All button shows by default only when items is non-empty. Callers can override that
 * independently of loading.
 */
@Composable
fun <T> dashboardSection(
    modifier: Modifier = Modifier,
    items: List<T>,
    dashboardStructureItem: DashboardStructureItem,
    defaultTitle: String,
    onAllButtonClicked: () -> Unit,
    isAllButtonVisible: Boolean = items.isNotEmpty(),
    isLoading: Boolean,
    showAll: Boolean,
    title: (T) -> String,
    subtitle: (T) -> String,
    onItemClick: (T) -> Unit,
) {
    // animateContentSize smooths the height change when the body switches between the loading, row
    // and empty states.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .animateContentSize()
            .padding(vertical = AppDimens.sectionVerticalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        DashboardSectionHeader(
            dashboardStructureItem = dashboardStructureItem,
            defaultTitle = defaultTitle,
            showAction = isAllButtonVisible,
            onAction = onAllButtonClicked,
        )

        // Loading takes precedence, so any items already passed in stay hidden until isLoading is
        // false.
        if (isLoading) {
            DashboardSectionLoading()
        } else if (items.isNotEmpty()) {
            dashboardRow(
                items = items,
                title = title,
                subtitle = subtitle,
                onItemClick = onItemClick
            )
        } else {
            // showAll picks which of the two empty-state string resources is shown.
            renderEmptyMessage(
                message = stringResource(
                    if (showAll) R.string.dashboard_section_empty_all else R.string.dashboard_section_empty
                )
            )
        }
    }
}
