/*
 * Renders change requests as a pull-to-refresh list, split into an open section and a handled
 * section, with every entry drawn as a card. ChangeRequestsList reads everything from one
 * IxvarioItemList: the open and closed items, the refresh flag, the dialog, the scroll target and
 * the load-more callback. Each ItemCell draws the action, the date, the linked user and item, and
 * a row of status buttons built by actionButton. Every click goes back to the same view model. Its
 * isExhausted() result decides whether a cell shows the user row and whether open requests offer
 * reject and approve or only a pending label.
 */
package app.ixvario.changerequests

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.add
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ixvario.model.IxvarioItemChangeRequest
import app.ixvario.model.IxvarioItemChangeRequest.ChangeStatus
import app.ixvario.model.IxvarioItemChangeRequest.ChangeType
import app.compose.extensions.withContentColor
import app.compose.extensions.drawColoredShadow
import app.compose.extensions.formatLocalizedDateTime
import app.compose.extensions.animateScrollToItemIfNeeded
import app.main.StringIds
import app.core.AppDimens
import app.core.AlertDialog
import app.ui.compose.ImageTextSubtitleCell
import app.ui.compose.ZMLazyListShouldLoadMore
import app.ui.compose.alertFromHandler
import app.ui.compose.ZMButton
import ui.theme.AppTheme
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import java.time.format.FormatStyle

// isOwn is true for every cell except the first of its section; only those get top spacing.
@Composable
fun ItemCell(
    modifier: Modifier = Modifier,
    item: IxvarioItemChangeRequest,
    isOwn: Boolean,
    viewModel: IxvarioItemList
) {
    // Modifier order matters here. The top and horizontal padding come before the shadow and
    // background, so they space the card from its neighbours. The vertical padding comes after the
    // background, so it sits inside the card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = if (isOwn) AppDimens.verticalMargin else 0.dp)
            .padding(horizontal = AppDimens.horizontalMargin)
            .drawColoredShadow(
                alpha = 0.07f,
                borderRadius = AppTheme.shapes.defaultCornerRadius,
                offsetY = 4.dp,
                shadowRadius = 10.dp
            )
            .background(AppTheme.colors.surface, AppTheme.shapes.card)
            .padding(vertical = AppDimens.verticalMargin)
    ) {
        withContentColor(AppTheme.colors.onSurface) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = AppDimens.horizontalMargin)) {
                // pushStyle and pop limit the colour to the "+ " or "- " sign, and the localized
                // label that follows uses the content colour. For Add, the sign is drawn in the
                // approve colour, followed by the add label.
                val actionText = buildAnnotatedString {
                    when (item.action) {
                        ChangeType.Add -> {
                            pushStyle(SpanStyle(color = AppTheme.colors.approve))
                            append("+ ")
                            pop()
                            append(stringResource(StringIds.change_request_type_add))
                        }
                        ChangeType.Remove -> {
                            pushStyle(SpanStyle(color = AppTheme.colors.destructive))
                            append("- ")
                            pop()
                            append(stringResource(StringIds.change_request_type_remove))
                        }
                    }
                }
                // weight(1f) lets the action text take whatever width the date leaves, so a long
                // label is cut with an ellipsis and the date is not.
                Text(
                    text = actionText,
                    modifier = Modifier.padding(end = 10.dp).weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTheme.typography.body
                )

                // remember has no key here. The formatted date is computed once when this cell
                // enters composition and is reused on every recomposition after that.
                val date = remember { item.offsetDateTime.formatLocalizedDateTime(FormatStyle.MEDIUM) }
                Text(
                    text = date,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = AppTheme.typography.caption
                )
            }
            Spacer(Modifier.height(7.dp))

            // The user row and its divider appear only while the view model is not exhausted. The
            // item row below is shown in both cases.
            if (!viewModel.isExhausted()) {
                ImageTextSubtitleCell(
                    modifier = Modifier.fillMaxWidth(),
                    image = item.userSummary.imageUrl,
                    title = item.userSummary.displayName,
                    subtitle = item.userSummary.subtitle,
                    onClick = { viewModel.userSummaryHandler(item.userSummary) }
                )
                Divider(
                    modifier = Modifier.padding(horizontal = AppDimens.horizontalMargin),
                    color = AppTheme.colors.divider
                )
            }
            ImageTextSubtitleCell(
                modifier = Modifier.fillMaxWidth(),
                image = item.ixvarioItem.imageUrl,
                title = item.ixvarioItem.title,
                subtitle = item.ixvarioItem.subtitle,
                onClick = { viewModel.ixvarioItemHandler(item.ixvarioItem) }
            )
            Spacer(Modifier.height(7.dp))

            // actionButton defaults to weight(1f), so the buttons split the row evenly. Two
            // buttons each get half the width, minus the 10dp gap.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = AppDimens.horizontalMargin),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                when (item.status) {
                    ChangeStatus.Open -> {
                        // The pending label gets only disabled colours because it is created
                        // without onClick, so the button always renders in its disabled state.
                        if (viewModel.isExhausted()) {
                            actionButton(
                                text = stringResource(StringIds.change_request_status_pending),
                                colors = ButtonDefaults.buttonColors(
                                    disabledBackgroundColor = Color(0xFFE6973A),
                                    disabledContentColor = Color.White
                                )
                            )
                        } else {
                            // showItemOptions receives the same item from both buttons; only the
                            // boolean differs, false for reject and true for approve.
                            actionButton(
                                text = stringResource(StringIds.change_request_reject),
                                colors = ButtonDefaults.buttonColors(
                                    backgroundColor = AppTheme.colors.destructive,
                                    contentColor = AppTheme.colors.onDestructive
                                ),
                                onClick = { viewModel.showItemOptions(item, false) }
                            )
                            actionButton(
                                text = stringResource(StringIds.change_request_approve),
                                colors = ButtonDefaults.buttonColors(
                                    backgroundColor = AppTheme.colors.approve,
                                    contentColor = AppTheme.colors.onApprove
                                ),
                                onClick = { viewModel.showItemOptions(item, true) }
                            )
                        }
                    }
                    // Handled requests show a disabled label with their final status and take no
                    // action.
                    ChangeStatus.Rejected -> actionButton(text = stringResource(StringIds.change_request_status_rejected))
                    ChangeStatus.Approved -> actionButton(text = stringResource(StringIds.change_request_status_approved))
                }
            }
        }
    }
}

// Without onClick the button is shown disabled.
@Composable
private fun RowScope.actionButton(
    modifier: Modifier = Modifier.weight(1f),
    text: String,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    onClick: (() -> Unit)? = null
) {
    // The wrapper lambda lets ZMButton take a non-null callback, and enabled is derived from the
    // same null check.
    ZMButton(
        onClick = { onClick?.invoke() },
        modifier = modifier,
        enabled = onClick != null,
        colors = colors,
        contentPadding = PaddingValues(8.dp)
    ) {
        Text(text = text, style = AppTheme.typography.body)
    }
}

@Composable
fun ChangeRequestsList(modifier: Modifier = Modifier, viewModel: IxvarioItemList) {
    // The padding is the navigation bar insets plus the vertical margin at the top and bottom. A
    // 24dp bottom bar inset therefore gives a bottom padding of 24dp plus one vertical margin.
    val contentPadding = WindowInsets.navigationBars
        .add(WindowInsets(top = AppDimens.verticalMargin, bottom = AppDimens.verticalMargin))
        .asPaddingValues()
    val listState = rememberLazyListState()
    val layoutInfo by remember { derivedStateOf { listState.layoutInfo } }
    // totalItemsCount counts every row, including headers, the empty placeholder and the load_more
    // row. With three open and two closed items: header, 3 cells, handled header, 2 cells and
    // load_more make 8 rows, so the last index is 7.
    val lastItemIndex by remember { derivedStateOf { layoutInfo.totalItemsCount - 1 } }

    // The dialog is composed only while the view model reports it as visible. Otherwise nothing is
    // drawn for it.
    if (viewModel.dialog?.isVisible == true) {
        alertFromHandler(viewModel.dialog!!)
    }

    Box(modifier = modifier) {
        // The refresh indicator follows viewModel.isRefreshing, and a pull gesture is passed to
        // onRefresh without any other handling here.
        SwipeRefresh(
            state = rememberSwipeRefreshState(viewModel.isRefreshing),
            onRefresh = { viewModel.onRefresh() }
        ) {
            // Both calls run each time the SwipeRefresh content recomposes, using the current
            // scroll index, the last row index and the load-more callback.
            listState.animateScrollToItemIfNeeded(viewModel.scrollIndex)
            ZMLazyListShouldLoadMore(listState, lastItemIndex, viewModel.onLoadMore)

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = contentPadding
            ) {
                // Lazy keys must be unique across the whole list, or Compose throws. The fixed
                // header keys and the "open_" and "handled_" prefixes keep an id that appears in
                // both sections from colliding, but a repeated id within one list would still
                // clash.
                item(key = "open_header") {
                    IxvarioChangeRequestsComposables.itemIconLambda(this)
                }

                // The placeholder appears only once a refresh has finished with no open items, so
                // it does not flash during loading.
                if (!viewModel.isRefreshing && viewModel.openItems.isEmpty()) {
                    item(key = "open_list_item_empty") {
                        IxvarioChangeRequestsComposables.itemSpacerLambda(this)
                    }
                }

                // first() is only reached when the list has at least one element. The comparison
                // uses equals, so any later item equal to the first one also loses its top
                // spacing.
                items(
                    viewModel.openItems,
                    key = { "open_list_item_" + it.id }
                ) { item ->
                    ItemCell(
                        item = item,
                        isOwn = item != viewModel.openItems.first(),
                        viewModel = viewModel
                    )
                }

                // The handled header and its rows are added only when there are closed items. The
                // open header is always present.
                if (viewModel.closedItems.isNotEmpty()) {
                    item(key = "handled_header") {
                        IxvarioChangeRequestsComposables.itemIconLargeLambda(this)
                    }

                    items(
                        viewModel.closedItems,
                        key = { "handled_list_item_" + it.id }
                    ) { item ->
                        ItemCell(
                            item = item,
                            isOwn = item != viewModel.closedItems.first(),
                            viewModel = viewModel
                        )
                    }
                }

                // This row is always the last in the list, but its content appears only while
                // refreshing. It fades in, then shrinks and fades out.
                item(key = "load_more") {
                    AnimatedVisibility(
                        visible = viewModel.isRefreshing,
                        enter = fadeIn(),
                        exit = shrinkVertically() + fadeOut()
                    ) {
                        IxvarioChangeRequestsComposables.animatedVisibilityLambda(this)
                    }
                }
            }
        }
    }
}
