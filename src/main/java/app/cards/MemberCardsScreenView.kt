/*
 * Hosts a Compose screen that lists member cards in two sections, active and blocked, inside a
 * pull-to-refresh container, with an optional add button, a loading overlay and an alert. The
 * owner pushes data in through the observable fields (items, firstDataLoaded, isRefreshing,
 * loadingOverlay, alertHandler) and receives user actions through the assignable callback fields.
 * Compose recomposes whenever one of those fields changes. Both sections are derived from the same
 * items list by filtering on isBlocked and sorting by lastTransaction, newest first.
 */
package app.cards

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Divider
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import app.ui.compose.topAppBar
import app.ui.compose.ZMButton
import components.alertFromHandler
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.NavigationBackButton
import app.core.AlertDialog
import core.AppConfig
import app.core.AppDimens
import app.compose.extensions.VerticalAlignment
import extensions.conditional
import app.compose.extensions.paddingBottomNavigationBarsWithImeComparedToWindow
import app.compose.extensions.roundedCorners
import main.R
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import wallet.CardItem
import app.core.AlertHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import ui.theme.BaseTheme

class MemberCardsScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
) : ComposeHostScreen(context, lifecycleOwner) {
    /**
     * Read once at construction, so a later settings change has no effect on this instance. When
     * true, rows are clickable and show an arrow. When false, unblocked rows show a block button
     * instead.
     */
    val detailScreenEnabled = AppConfig.currentUserSettings.memberCardsTransactionsEnabled

    /**
     * The invoke* wrappers read these callbacks at call time, so the owner may reassign them after
     * the content has been set and the new lambdas are used.
     */
    var onBackButtonClicked: () -> Unit = { }
    var onRefreshPulled: () -> Unit = { }
    var onAddButtonClicked: () -> Unit = { }
    var onItemClicked: (CardItem) -> Unit = { }
    var onBlockCard: (CardItem) -> Unit = { }
    /**
     * A snapshot list, so adding or removing cards makes the derived active and blocked lists
     * recompute.
     */
    var items: SnapshotStateList<CardItem> = mutableStateListOf()
    /**
     * Until this is true, the refresh container renders no list at all, not even the section
     * headers or the empty texts.
     */
    var firstDataLoaded: Boolean by mutableStateOf(false)
    var isRefreshing: Boolean by mutableStateOf(false)
    /**
     * The alert is shown only while the handler reports isShowing. Assigning a new handler
     * triggers recomposition because the field is backed by mutable state.
     */
    var alertHandler: AlertHandler? by mutableStateOf(null)
    var loadingOverlay: Boolean by mutableStateOf(false)
    /**
     * Passed as state to the column's bottom-inset modifier and also added below the floating
     * button, so both react to changes in this value.
     */
    val extraBottomPadding = mutableStateOf(0.dp)

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // Runs before setContent, so whatever setupView does to the view is in place before the
        // first composition.
        setupView(composeView)
        composeView.setContent {
            BaseTheme {
                Column(
                    modifier = Modifier.fillMaxSize()
                        .paddingBottomNavigationBarsWithImeComparedToWindow(extraBottomPadding),
                ) {
                    renderTopBar()
                    renderContent()
                }
                animatedLoaderOverlay(loadingOverlay)
                if (alertHandler?.isShowing == true) {
                    // A delegated state property cannot be smart-cast after the null check, so the
                    // value is re-read with a non-null assertion.
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    @Composable
    private fun renderListItem(card: CardItem, isFirst: Boolean, isLast: Boolean) {
        // In a one-item section the single row is both first and last, so it gets rounded top and
        // bottom corners.
        Column(
            modifier = Modifier.fillMaxWidth()
                .conditional(isFirst) { roundedCorners(VerticalAlignment.TOP) }
                .conditional(isLast) { roundedCorners(VerticalAlignment.BOTTOM) }
                .background(Color.White),
        ) {
            // The state is true only when detail navigation is off and the card is not blocked.
            // That one condition drives both the reduced padding and the block button.
            val dismissableState = isDismissableState(card)
            // Rows that show the block button use less vertical padding
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable(enabled = detailScreenEnabled) { invokeOnItemClicked(card) }
                    .padding(
                        horizontal = AppDimens.horizontalPadding,
                        vertical = AppDimens.verticalPadding * (if (isCollapsed(dismissableState)) 0.3f else 1f),
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.member_card_number, card.cardNumber),
                    modifier = Modifier.weight(1f),
                    style = AppTheme.typography.body,
                )
                Spacer(
                    modifier = Modifier.width(10.dp)
                )
                if (detailScreenEnabled) {
                    Image(
                        painter = painterResource(R.drawable.ic_arrow_right),
                        contentDescription = null,
                        colorFilter = ColorFilter.tint(AppTheme.colors.iconTint),
                    )
                } else if (isCollapsed(dismissableState)) {
                    ZMButton(
                        onClick = { invokeOnBlockCard(card) },
                        colors = AppTheme.colors.buttonColorsFor(AppTheme.colors.destructive),
                    ) {
                        Text(text = stringResource(R.string.member_card_block))
                    }
                }
            }
            // The divider is inset by the horizontal padding and is left out after the last row so
            // it does not meet the rounded bottom corners.
            if (!isLast) {
                Divider(
                    color = AppTheme.colors.divider,
                    startIndent = AppDimens.horizontalPadding,
                )
            }
        }
    }

    @Composable
    private fun renderTopBar() {
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            topAppBar(
                title = {
                    Text(text = stringResource(R.string.member_cards_title))
                },
                navigationIcon = {
                    backButton(onClick = {
                        onBackButtonClicked()
                    })
                }
            )
        }
    }

    @Composable
    private fun renderContent() {
        // The derived state reads items, so the sorted active list is rebuilt only when the list
        // changes. Remember keeps one instance for as long as this composable stays in the
        // composition.
        val cards = remember {
            derivedStateOf {
                buildActiveList()
            }
        }
        val blockedCards = remember {
            derivedStateOf {
                buildBlockedList()
            }
        }
        Box(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colors.background),
        ) {
            SwipeRefresh(
                state = rememberSwipeRefreshState(isRefreshing),
                onRefresh = ::invokeRefresh,
                modifier = Modifier.fillMaxSize()
            ) {
                if (firstDataLoaded) {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        item {
                            Text(text = stringResource(R.string.member_cards_active))
                        }
                        if (cards.activeCardsOf().isEmpty()) {
                            item {
                                Text(text = stringResource(R.string.member_cards_active_empty))
                            }
                        } else {
                            // Keys are prefixed per section so a card number can appear once in
                            // each section without a clash. Within one section, card numbers must
                            // be unique, because LazyColumn rejects duplicate keys.
                            itemsIndexed(cards.activeCardsOf(), key = { _, card ->
                                "active_" + card.cardNumber
                            }) { index, card ->
                                renderListItem(card, index == 0, index == cards.activeCardsOf().lastIndex)
                            }
                        }
                        item {
                            Text(text = stringResource(R.string.member_cards_blocked))
                        }
                        if (blockedCards.blockedCardsOf().isEmpty()) {
                            item {
                                Text(text = stringResource(R.string.member_cards_blocked_empty))
                            }
                        } else {
                            itemsIndexed(blockedCards.blockedCardsOf(), key = { _, card ->
                                "blocked_" + card.cardNumber
                            }) { index, card ->
                                renderListItem(card, index == 0, index == blockedCards.blockedCardsOf().lastIndex)
                            }
                        }
                    }
                }
            }
            // Unlike detailScreenEnabled, this setting is read on every composition of the
            // content.
            if (AppConfig.currentUserSettings.memberCardsAddEnabled) {
                FloatingActionButton(
                    onClick = ::invokeAddButton,
                    modifier = Modifier.align(Alignment.BottomEnd)
                        .padding(
                            horizontal = AppDimens.horizontalPadding,
                            vertical = AppDimens.verticalPadding,
                        )
                        .padding(bottom = extraBottomPadding.value),
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_add),
                        contentDescription = null,
                    )
                }
            }
        }
    }

    @Composable
    private fun isDismissableState(card: CardItem) = remember {
        derivedStateOf {
            !detailScreenEnabled && !card.isBlocked
        }
    }

    /**
     * Reading value during composition subscribes the caller to changes of the state.
     */
    private fun isCollapsed(state: State<Boolean>): Boolean = state.value

    /**
     * Example: cards whose lastTransaction values are 3, 9 and 5, none blocked, come out ordered
     * 9, 5, 3.
     */
    private fun buildActiveList(): List<CardItem> {
        val filtered = items.filter { !it.isBlocked }
        return filtered.sortedByDescending { it.lastTransaction }
    }

    private fun buildBlockedList(): List<CardItem> {
        val filtered = items.filter { it.isBlocked }
        return filtered.sortedByDescending { it.lastTransaction }
    }

    /**
     * Both extensions only read value. Calling them inside the LazyColumn builder is what ties
     * recomposition to the derived lists.
     */
    private fun State<List<CardItem>>.activeCardsOf(): List<CardItem> {
        return value
    }

    private fun State<List<CardItem>>.blockedCardsOf(): List<CardItem> {
        return value
    }

    /**
     * Passed as a method reference to SwipeRefresh. It forwards to whichever onRefreshPulled is
     * assigned at the moment of the pull. It does not set isRefreshing, so the owner has to toggle
     * that field.
     */
    private fun invokeRefresh() {
        onRefreshPulled()
    }

    private fun invokeAddButton() {
        onAddButtonClicked()
    }

    private fun invokeOnItemClicked(card: CardItem) {
        onItemClicked(card)
    }

    /**
     * Reached only from the block button, which appears just for unblocked cards while detail
     * navigation is off.
     */
    private fun invokeOnBlockCard(card: CardItem) {
        onBlockCard(card)
    }
}
