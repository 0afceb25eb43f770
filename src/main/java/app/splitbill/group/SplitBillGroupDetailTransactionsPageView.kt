/*
 * Renders the transactions tab of a split-bill group detail page as a pull-to-refresh list built
 * from the view model. Content shows any visible dialog, then wraps LazyList in a swipe refresh
 * whose spinner follows the page's loading state and whose pull calls reload. LazyList reads
 * paymentSummary and emits an optional last-updated hint card, then either an empty-state item or
 * a collapsible section. That section is a header with date and total that toggles
 * viewModel.isExpanded, followed by one row per product while expanded. Expanding also opens a
 * short window in which newly composed rows fade in.
 */
package app.splitbill.group

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.compose.extensions.VerticalAlignment
import app.compose.extensions.animatePlacement
import app.compose.extensions.conditional
import app.compose.extensions.shadowWithGravity
import app.core.AppDimens
import app.screens.base.CheckInPageContent
import app.ui.compose.HintCardWithTitle
import app.ui.compose.TransactionListItem
import app.ui.compose.TransactionListSectionHeader
import app.ui.compose.alertFromHandler
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.delay
import nl.fentevex.base.screens.textpage.swipeRefreshLayout

/**
 * Keeps no state of its own beyond Compose-remembered values; the expanded flag, summary data,
 * dialog and loading state are all read from viewModel.
 */
class SplitBillGroupDetailTransactionsPageView(val viewModel: InformationPageModel) :
    CheckInPageContent {

    /**
     * Composes the dialog only when one is set and its isVisible flag is true; otherwise nothing
     * is shown.
     */
    @Composable
    private fun HandleAlert() {
        if (viewModel.informationPage.dialog != null) {
            viewModel.informationPage.dialog?.takeIf { it.isVisible }?.let {
                alertFromHandler(it)
            }
        }
    }

    @Composable
    private fun LazyList(modifier: Modifier, listState: LazyListState) {
        val contentPadding = PaddingValues(bottom = AppDimens.contentBottomPadding)

        // True only during the fade window after the section is expanded; rows apply their alpha
        // animation only while it is set.
        val listVisible = remember { mutableStateOf(false) }

        // Rows only fade in for a short while right after the list was expanded
        LaunchedEffect(listVisible.value) {
            if (listVisible.value) {
                // Rows composed within these 500 ms fade in over their 350 ms tween. After the
                // reset the alpha modifier is dropped, so rows composed later, for example by
                // scrolling, appear at once.
                delay(500)
                listVisible.value = false
            }
        }

        val lastParams = viewModel.paymentSummary
        // Remembered per summary reference, so a summary changed in place without a new instance
        // keeps the old result. Example: a null summary gives isEmpty true and hasLastUpdated
        // false, so only the empty item is shown.
        val isEmpty = remember(lastParams) { lastParams?.products.isNullOrEmpty() }
        // True if either title or text is non-empty, so an empty title with non-empty text still
        // shows the hint card.
        val hasLastUpdated = remember(lastParams) { lastParams?.lastUpdatedTitle.isNullOrEmpty().not() || lastParams?.lastUpdatedText.isNullOrEmpty().not() }
        LazyColumn(
            modifier = modifier,
            state = listState,
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.Top
        ) {
            if (hasLastUpdated) {
                // Re-reads paymentSummary instead of using lastParams; if it is null at this
                // point, no card is emitted.
                viewModel.paymentSummary?.let { lastParams ->
                    item(key = "lastUpdated") {
                        HintCardWithTitle(text = lastParams.lastUpdatedText,
                                          title = lastParams.lastUpdatedTitle)
                    }
                }
            }
            if (isEmpty) {
                item(key = "empty") {
                    TransactionsComposables.transactionsItemContent(this)
                }
            } else {
                viewModel.paymentSummary?.let { lastParams ->
                    item(key = "section") {
                        // When collapsed, the header carries the 20 dp bottom gap and bottom
                        // shadow itself. When expanded, these move to the last product row, so
                        // header and rows read as one card with the top shadow on the header.
                        Column(modifier = Modifier
                            .animatePlacement()
                            .conditional(viewModel.isExpanded.not()) { padding(bottom = 20.dp) }
                            .shadowWithGravity(VerticalAlignment.TOP)
                            .conditional(viewModel.isExpanded.not()) {
                                shadowWithGravity(
                                    VerticalAlignment.BOTTOM
                                )
                            }
                            .background(Color.White),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start) {
                            // The toggle flips isExpanded, and only expanding opens the fade
                            // window; collapsing removes the rows without any fade.
                            TransactionListSectionHeader(
                                title = lastParams.formattedDate,
                                amount = lastParams.totalAmount,
                                amountString = lastParams.formattedTotal,
                                expanded = viewModel.isExpanded,
                                toggleExpanded = {
                                    viewModel.isExpanded = viewModel.isExpanded.not()
                                    if (viewModel.isExpanded) {
                                        listVisible.value = true
                                    }
                                }
                            )
                            // Separates the header from the product rows that follow only when
                            // they are shown.
                            if (viewModel.isExpanded) {
                                Divider()
                            }
                        }
                    }

                    if (viewModel.isExpanded) {
                        // Each product id becomes the item key, so ids must be unique within
                        // products and differ from the fixed keys; LazyColumn rejects duplicate
                        // keys. contentType is null for every row.
                        items(items = lastParams.products, key = { item ->
                            item.id
                        }, contentType = { null }) {
                            // Starts false each time a row enters composition, so the alpha target
                            // begins at 0 until the effect below sets it.
                            val isVisible = remember { mutableStateOf(false) }
                            val alpha = animateFloatAsState(
                                targetValue = if (isVisible.value) 1f else 0f,
                                animationSpec = tween(350),
                                label = "Transaction fade in"
                            )

                            // Keyed on the row and an immutable copy of the products, so it is
                            // recomputed when the list contents change. The last product gets the
                            // 20 dp bottom gap and bottom shadow and is passed as isLastInGroup.
                            val isFirst = remember(it, lastParams.products.toImmutableList()) {
                                // Compares ids with the last product; with products a, b, c only c
                                // matches.
                                lastParams.products.lastOrNull()?.id == it.id
                            }

                            Column(modifier = Modifier
                                .animatePlacement()
                                .conditional(listVisible.value) { this.alpha(alpha.value) }
                                .conditional(isFirst) { padding(bottom = 20.dp) }
                                .conditional(isFirst) {
                                    shadowWithGravity(
                                        VerticalAlignment.BOTTOM
                                    )
                                }
                                .background(Color.White),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start) {
                                TransactionListItem(
                                    title = it.title,
                                    amount = it.amount,
                                    amountString = it.formattedAmount,
                                    isLastItem = isFirst,
                                )
                            }
                            // Keyed on a constant, so it runs once per entry into composition and
                            // sets the target to 1f after the row's first composition, letting the
                            // 350 ms tween play from 0.
                            LaunchedEffect(null) {
                                isVisible.value = true
                            }
                        }
                    }
                }
            }
        }
    }

    @Composable
    override fun Content() {
        // Placed before the list so any visible dialog is composed alongside the page content.
        HandleAlert()
        // Created here, outside LazyList, so the scroll position is remembered across
        // recompositions of the list.
        val listState = rememberLazyListState()
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            swipeRefreshLayout(modifier = Modifier.fillMaxWidth(),
                               refreshing = viewModel.informationPage.isLoading(),
                               onRefreshPulled = { viewModel.reload() }) {
                LazyList(Modifier.fillMaxWidth(), listState)
            }
        }
    }
}
