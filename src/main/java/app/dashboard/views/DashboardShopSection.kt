/*
 * Draws the shop section of the dashboard: a header, then one of three bodies chosen from the list
 * state. The body is a horizontal row of offer cards when items() is non-empty, a loading view
 * when the list is empty and expanded() is true, and otherwise an empty message. Card widths come
 * from the row's measured width, which onSizeChanged writes into remembered state. Until that
 * first measurement arrives, the width is 0 and cards are 0 dp wide. ShopListItem draws one card,
 * and a tap hands that offer to the handler returned by onItemClick().
 */
package app.dashboard.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.catalog.Offer
import app.compose.extensions.withDensity
import app.compose.extensions.applyDefaults
import app.main.StringIds
import app.core.AppDimens
import app.config.DashboardStructureItem
import ui.theme.AppTheme
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun DashboardShopSection(
    viewModel: DashboardListState,
    dashboardStructureItem: DashboardStructureItem,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = AppDimens.sectionSpacing).animateContentSize(),
        horizontalAlignment = Alignment.Start
    ) {
        // onDismiss() is called on every composition, and its return value becomes the header's
        // action.
        DashboardSectionHeader(
            dashboardStructureItem = dashboardStructureItem,
            defaultTitle = stringResource(StringIds.shopSectionTitle),
            color = AppTheme.colors.text,
            onAction = viewModel.onDismiss(),
        )
        // The non-empty check runs first, so a list with items is shown even when expanded() is
        // also true.
        if (viewModel.items().isNotEmpty()) {
            val listState = rememberLazyListState()
            // This value is remembered inside the branch, so it is discarded while the list is
            // empty and starts again at 0×0 when items come back.
            var rowSize by remember { mutableStateOf(IntSize(0, 0)) }
            // The row is padded on both sides by the screen padding and puts 10 dp between cards.
            // rowSize holds the full row width, so the padding is included in the 36% base.
            LazyRow(
                modifier = Modifier.fillMaxWidth().onSizeChanged { rowSize = it },
                state = listState,
                contentPadding = PaddingValues(horizontal = AppDimens.screenPadding),
                horizontalArrangement = Arrangement.spacedBy(10.dp,Alignment.Start)
            ){
                // Example: with a row 1000 px wide, each card gets 360 px, which at a density of
                // 2.5 is 144 dp.
                items(viewModel.items()){ item ->
                    // each item takes 36% of the row's measured width
                    ShopListItem(
                        modifier = Modifier.width(with(LocalDensity.current) { (rowSize.width * 0.36f).toDp() }),
                        offer = item,
                        onClick = { viewModel.onItemClick()(item) }
                    )
                }
            }
        } else if (viewModel.expanded()){
            DashboardSectionLoading(   )
        } else {
            // selected() picks which of the two empty-state strings is shown.
            renderEmptyMessage(
                message =
                    if (viewModel.selected())
                        stringResource(StringIds.shopSectionEmptySelected)
                    else
                        stringResource(StringIds.shopSectionEmpty)
            )
        }
    }

}

/**
 * Lays out one offer card as a cropped image above a title area of fixed height. The whole card is
 * clickable.
 */
@Composable
private fun ShopListItem(modifier: Modifier = Modifier, offer: Offer, onClick: () -> Unit = {}) {
    // Clipping comes before clickable so that the touch ripple stays inside the card shape.
    Column(
        modifier
            .clip(AppTheme.shapes.card)
            .clickable { onClick() },
        horizontalAlignment = Alignment.Start,
    ) {
        // Height follows width: a 144 dp card gives an image box about 107.5 dp tall. The
        // placeholder colour fills the box behind the image.
        Box(
            modifier = Modifier
                .aspectRatio(1.34f)
                .background(AppTheme.colors.imagePlaceholderBackground, AppTheme.shapes.card)
                .clip(AppTheme.shapes.card)
        ) {
            // Crop fills the box and cuts off any overflow. A null description makes accessibility
            // services skip the image.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(offer.image)
                    .applyDefaults(AppTheme.images.placeholderRes)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(AppTheme.shapes.card),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(Modifier.height(5.dp))
        // fixed height so titles of one or two lines keep the items aligned
        val titleHeight = AppTheme.typography.body.lineHeight * 2.7
        // Example: a body lineHeight of 20 sp gives 54 sp, converted to dp with withDensity.
        // fontSize 14.sp overrides the style's size, but the height still comes from the style's
        // lineHeight.
        Text(
            modifier = Modifier.height(withDensity { titleHeight.toDp() }),
            text = offer.title,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = AppTheme.typography.body
        )
    }
}
