/*
 * Renders the dashboard news block: a header, then a horizontally scrolling row of news cards, a
 * loading indicator or an empty message, depending on the state object's item list and flags. The
 * state object supplies the items, the loading and expanded flags and every callback. buildNewsRow
 * turns each item into a NewsListCell and binds that item into the callbacks it forwards to the
 * state object. Each card stacks an optional image area with multi-image and video overlays, the
 * title, date and plain-text body, and, when AppConfig allows it, a like and comment summary.
 */
package app.dashboard.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.compose.extensions.applyDefaults
import app.compose.extensions.drawColoredShadow
import app.config.AppConfig
import app.core.AppDimens
import app.bulletin2.ReactionCounts
import app.bulletin2.ReactionType
import app.ui.compose.LikeAndCommentSummary
import app.ui.compose.MultiImagesIndicator
import app.dashboard.views.BirthdayListState
import app.dashboard.views.DashboardSectionHeader
import app.dashboard.views.DashboardSectionLoading
import app.config.DashboardStructureItem
import app.main.Icons
import app.main.StringIds
import coil.compose.AsyncImage
import coil.request.ImageRequest
import news.NewsItem
import richtext.spans.SpanBuilder
import ui.theme.AppTheme
import nl.fentevex.base.FentevexMainActivity

@Composable
fun DashboardNewsSection(viewModel: BirthdayListState, dashboardStructureItem: DashboardStructureItem) {
    // animateContentSize animates the height change when the body switches between loading, row
    // and empty message.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize()
            .padding(vertical = AppDimens.verticalSpacing)
    ) {
        // The header's action button calls viewModel.onDismiss directly.
        DashboardSectionHeader(
            dashboardStructureItem = dashboardStructureItem,
            defaultTitle = stringResource(id = StringIds.dashboard_news_title),
            onAction = viewModel.onDismiss,
        )
        // A non-empty list takes precedence, so the row shows even while isLoading is true;
        // loading and empty states apply only to an empty list.
        if (viewModel.birthdays.isNotEmpty()) {
            LazyRow(
                modifier = Modifier
                    .padding(vertical = AppDimens.verticalSpacing)
                    .fillMaxWidth(),
                state = rememberLazyListState(),
                contentPadding = PaddingValues(horizontal = AppDimens.horizontalSpacing),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.Start),
            ) {
                // items() exists only on LazyListScope, which is why the row content is built in
                // an extension on that scope.
                this.buildNewsRow(viewModel)
            }
        } else {
            if (viewModel.isLoading) {
                DashboardSectionLoading()
            } else {
                // isExpanded only chooses which of the two empty-message strings is shown.
                renderEmptyMessage(stringResource(id = if (viewModel.isExpanded) StringIds.dashboard_news_empty_expanded else StringIds.dashboard_news_empty))
            }
        }
    }
}

/**
 * Every cell lambda captures its own item, so each state callback receives the tapped item. The
 * width is 75% of the row but capped at 300dp. For example, a 360dp row gives 270dp cards, while a
 * 480dp row would give 360dp, which is capped to 300dp.
 */
private fun LazyListScope.buildNewsRow(viewModel: BirthdayListState) {
    val birthdays: List<NewsItem> = viewModel.birthdays
    items(birthdays) { item ->
        NewsListCell(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .fillParentMaxWidth(0.75f),
            item = item,
            onClick = {
                viewModel.onItemClick(item)
            },
            onItemAction = {
                viewModel.onItemAction(item, it)
            },
            onLongClick = {
                viewModel.onItemDelete(item)
            },
            onToggle = {
                viewModel.onItemChecked(item, it)
            },
            onItemClick = viewModel.onItemLongPress,
            onYoutubeClick = viewModel.onQueryChange
        )
    }
}

/**
 * Every callback defaults to a no-op. onItemAction receives a completion callback from the
 * reaction control rather than a value.
 */
@Composable
private fun NewsListCell(
    modifier: Modifier = Modifier,
    item: NewsItem,
    onClick: () -> Unit = {},
    onItemAction : (()->Unit) ->Unit ={},
    onLongClick: () -> Unit = {},
    onToggle: (Boolean) -> Unit = {},
    onItemClick: (NewsItem) -> Unit = {},
    onYoutubeClick: (String) -> Unit = {},
) {
    // The context is read here because the click lambda below is not composable and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    // The shadow is drawn before clip, so it stays outside the rounded card, and clickable comes
    // after clip, so the ripple is clipped. aspectRatio 0.61 makes a 270dp-wide card about 443dp
    // tall.
    Column(
        modifier = modifier
            .drawColoredShadow(
                Color.Black,
                0.07f,
                AppTheme.shapes.defaultCornerRadius,
                offsetY = 2.dp,
                shadowRadius = 7.dp,
            )
            .clip(AppTheme.shapes.card)
            .background(Color.LightGray)
            .clickable(onClick = {
                onClick()
            })
            .aspectRatio(0.61f),
    ) {
        // Text without an explicit color under this provider uses AppTheme.colors.text.
        CompositionLocalProvider(
            LocalContentColor provides AppTheme.colors.text,
        ) {
            // Without an imageUrl there is no image area, and the text column gets the whole card
            // height above the summary.
            if (item.imageUrl != null) {
                // This is keyed on item, so it is recomputed when the cell shows a different item.
                // A blank youtubeCode counts as no video.
                val hasYoutube = remember(item) {
                    val youtubeCode = item.youtubeCode
                    youtubeCode != null && !youtubeCode.isBlank()
                }
                // A height of width/1.5 gives a 180dp image on a 270dp card.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.5f)
                        .clickable(onClick = {
                            // Image taps are only handled while hosted by the main activity
                            val activity = context as? FentevexMainActivity
                            if (activity != null) {
                                // With a video, only the code string goes to onYoutubeClick;
                                // otherwise the whole item goes to onItemClick. The ?.let reads
                                // the property again instead of relying on a smart cast.
                                if (hasYoutube) {
                                    item.youtubeCode?.let { onYoutubeClick(it) }
                                } else {
                                    onItemClick(item)
                                }
                            }
                        }),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The placeholder comes from applyDefaults. Crop fills the box and trims any
                    // overflow.
                    AsyncImage(
                        model = ImageRequest
                            .Builder(LocalContext.current)
                            .data(item.imageUrl)
                            .applyDefaults(AppTheme.images.placeholderRes)
                            .build(), contentDescription = item.title,
                        modifier = Modifier
                            .fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )

                    // The indicator depends on the item's images list, not on imageUrl, and
                    // appears only for two or more images.
                    if (item.images.size > 1) {
                        MultiImagesIndicator(
                            modifier = Modifier.align(Alignment.BottomEnd)
                        )
                    }

                    // This is declared after the image, so the play icon draws on top of it,
                    // centered.
                    if (hasYoutube) {
                        Image(
                            painterResource(Icons.ic_youtube_play),
                            contentDescription = null,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    }
                }
            }
            // weight(1f) gives this column whatever height remains after the image and summary.
            // The bottom padding shrinks to 8dp when the summary row follows.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = 13.dp,
                        top = 13.dp,
                        end = 13.dp,
                        bottom = if (AppConfig.showLikeAndComment()) 8.dp else 13.dp,
                    ),
                verticalArrangement = Arrangement.Top
            ) {
                // The title is capped at two lines and ends in an ellipsis when longer.
                Text(
                    text = item.title,
                    modifier = Modifier
                        .fillMaxWidth(),
                    style = AppTheme.typography.cardTitle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Spacer(Modifier.height(12.dp))
                // The explicit fontSize of 14sp overrides the size in the label style; only the
                // color is changed on the style copy.
                Text(
                    text = item.displayDate,
                    fontSize = 14.sp,
                    maxLines = 1,
                    style = AppTheme.typography.label.copy(color = AppTheme.colors.textSecondary)
                )
                Spacer(Modifier.height(12.dp))
                // toString() on the converted result drops any styling, so the body shows as plain
                // text. Its weight fills the rest of the column, so the ellipsis falls at the
                // column's bottom edge.
                Text(
                    text = SpanBuilder().convert(item.text).toString(),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    overflow = TextOverflow.Ellipsis,
                    style = AppTheme.typography.body,
                )
            }
            // This is the same check used for the bottom padding above, so the spacing matches
            // whether or not the summary is shown.
            if (AppConfig.showLikeAndComment()) {
                // Only the like count is filled in, and the selected reaction is derived from the
                // item's liked flag.
                val reactionCount = ReactionCounts(like = item.likeCount)
                val reactionType = ReactionType.fromFlag(item.liked)
                // The chosen reaction type is ignored, and only onDone is forwarded, which reaches
                // viewModel.onItemAction with the item. Reaction taps go through onLongClick to
                // viewModel.onItemDelete, and comment taps go through onToggle to
                // viewModel.onItemChecked.
                LikeAndCommentSummary(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 13.dp),
                    showReactionSummary = false,
                    reactionCounts = reactionCount,
                    commentCount = item.commentCount,
                    selectedReaction = reactionType,
                    onReact = { _, onDone -> onItemAction(onDone) },
                    onReactionsClicked = onLongClick,
                    onCommentClicked = onToggle
                )
            }
        }
    }
}
