/*
 * Shows bulletin items in a dashboard section as a horizontally scrolling row of cards, or else a
 * loading indicator or an empty message. The section reads the item list and the loading and
 * visible flags from the view model and picks one of three branches. Each item is drawn by
 * BulletinItemListCell, which holds no state of its own. Every tap on the card, its header,
 * author, image or reaction bar goes back through lambdas that call a view model method with that
 * item.
 */
package app.dashboard.views

import app.ui.compose.MultiImagesIndicator
import app.ui.compose.LikeAndCommentSummary as ReactionsBar
import app.ui.compose.TextWithUrlDetection
import app.compose.extensions.drawColoredShadow
import app.compose.extensions.applyDefaults
import app.config.DashboardStructureItem
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import app.bulletin2.Bulletin
import app.bulletin2.BulletinItemHeader
import app.bulletin2.ReactionType
import ui.theme.AppTheme
import app.core.AppDimens
import app.main.R
import app.compose.extensions.coloredShadow

/**
 * The checks run in a fixed order: a non-empty list wins over the loading flag, so items already
 * shown stay on screen while a reload runs.
 */
@Composable
fun DashboardBulletinItemsSection(
    viewModel: DashboardViewModel,
    dashboardStructureItem: DashboardStructureItem
) {
    // animateContentSize smooths the height change when the section switches between the row, the
    // loading view and the shorter empty message.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppDimens.sectionPadding)
            .animateContentSize()
    ) {
        // The header's action calls the view model's refresh handler. If no title comes from the
        // structure item, the bulletin title resource is passed as the default.
        DashboardSectionHeader(
            dashboardStructureItem = dashboardStructureItem,
            defaultTitle = stringResource(R.string.bulletin_items_title),
            onAction = viewModel.onRefresh
        )

        if (viewModel.scope.isNotEmpty()) {
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = AppDimens.contentSpacing),
                state = rememberLazyListState(),
                contentPadding = PaddingValues(horizontal = AppDimens.horizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.Start)
            ) {
                // widthIn runs before fillParentMaxWidth, so each card is three quarters of the
                // row's width but never wider than 300dp. For example, a 360dp row gives 270dp
                // cards, while a 480dp row would give 360dp and is capped at 300dp.
                items(viewModel.scope) { item ->
                    BulletinItemListCell(
                        modifier = Modifier
                            .widthIn(max = 300.dp)
                            .fillParentMaxWidth(0.75f),
                        item = item,
                        onItemClick = { viewModel.onPrimaryTap(item) },
                        onActionClick = { viewModel.onSecondaryTap(item.owner) },
                        onDetailClick = {
                            if (item.user != null) {
                                // Tapping the author of an item with no author does nothing.
                                viewModel.onDetailTap(item.user)
                            }
                        },
                        onImageClick = { bulletin, imageUrl ->
                            viewModel.onRowAction(bulletin, imageUrl)
                        },
                        onActionTriggered = { reaction, onDone ->
                            viewModel.onSectionChange(item, reaction, onDone)
                        },
                        onItemSelect = { viewModel.onHeaderTap(item) },
                        onInEditToggle = { value ->
                            viewModel.onToggle(item, value)
                        }
                    )
                }
            }
        } else if (viewModel.loading) {
            DashboardSectionLoading()
        } else {
            // The visible flag picks the filtered empty text over the plain one. Both texts are
            // used only when the list is empty and nothing is loading.
            renderEmptyMessage(
                stringResource(
                    if (viewModel.visible) R.string.bulletin_items_empty_filtered else R.string.bulletin_items_empty
                )
            )
        }
    }
}

/**
 * Every callback defaults to a no-op, so a caller can wire only the interactions it needs.
 */
@Composable
private fun BulletinItemListCell(
    modifier: Modifier = Modifier,
    item: Bulletin,
    onItemClick: () -> Unit = {},
    onActionClick: () -> Unit = {},
    onDetailClick: () -> Unit = {},
    onImageClick: (Bulletin, String) -> Unit = { _, _ -> },
    onActionTriggered: (ReactionType?, () -> Unit) -> Unit = { _, _ -> },
    onItemSelect: () -> Unit = {},
    onInEditToggle: (Boolean) -> Unit = {}
) {
    // The shadow is drawn before the clip so the clip does not cut it off. clickable comes after
    // the clip so the ripple keeps the card shape. aspectRatio sets height to width / 0.61, so a
    // 270dp card is about 443dp tall.
    Column(
        modifier = modifier
            .coloredShadow(Color.Black, 0.07f, 8.dp, offsetY = 2.dp, shadowRadius = 7.dp)
            .clip(AppTheme.shapes.card)
            .background(Color.White)
            .clickable { onItemClick() }
            .aspectRatio(0.61f)
    ) {
        // weight(1f) gives this column all the height the reaction bar leaves free, which pins the
        // bar to the bottom of the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 13.dp, top = 13.dp, end = 13.dp, bottom = 0.dp)
        ) {
            CompositionLocalProvider(LocalContentColor provides AppTheme.colors.textPrimary) {
                // null is passed for the delete handler, so the cell supplies none. The header tap
                // and the author tap forward to the cell's action and detail callbacks.
                BulletinItemHeader(
                    item = item,
                    onHeaderClicked = { onActionClick() },
                    onDeleteClicked = null,
                    onAuthorClicked = { onDetailClick() }
                )
                Spacer(Modifier.height(10.dp))
                // The title is cut to two lines with an ellipsis so it cannot push the body and
                // image off a fixed-height card.
                Text(
                    text = item.title,
                    modifier = Modifier.fillMaxWidth(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = AppTheme.typography.title
                )
                Spacer(Modifier.height(12.dp))
                // The body box takes whatever height is left between the title and the optional
                // image. Longer text is ellipsized to fit it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    TextWithUrlDetection(
                        item.text,
                        Modifier.fillMaxWidth(),
                        AppTheme.typography.body,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Only the first image is shown. The local val lets the null check smart-cast it
                // and gives the click lambda a fixed non-null URL.
                val imageUrl = item.firstImageUrl
                if (imageUrl != null) {
                    Spacer(Modifier.height(12.dp))
                    Box(
                        modifier = Modifier.clip(AppTheme.shapes.card),
                        contentAlignment = Alignment.Center
                    ) {
                        // Crop fills the 1.5 aspect box. Inside a 270dp card the 13dp paddings
                        // leave 244dp, so the image is about 163dp tall.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(imageUrl)
                                .applyDefaults(AppTheme.images.placeholderRes)
                                .build(),
                            contentDescription = item.title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(AppTheme.shapes.card)
                                .clickable { onImageClick(item, imageUrl) }
                                .aspectRatio(1.5f),
                            contentScale = ContentScale.Crop
                        )
                        // The indicator marks items with more than one image, since the card shows
                        // only the first.
                        if (item.images.size > 1) {
                            MultiImagesIndicator()
                        }
                    }
                }
            }
        }
        // The reaction bar gets the item's reaction counts, comment count and current reaction.
        // Its three lambdas forward reaction changes with their completion callback, the select
        // tap and the boolean toggle.
        ReactionsBar(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 13.dp),
            true,
            item.reactionCounts,
            item.commentCount,
            item.reaction,
            { reaction, onDone -> onActionTriggered(reaction, onDone) },
            { onItemSelect() },
            { value -> onInEditToggle(value) }
        )
    }
}
