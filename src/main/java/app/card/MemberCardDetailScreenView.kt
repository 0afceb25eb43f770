/*
 * Renders the member card detail screen inside a Compose host view: a top bar with the card
 * number, an optional balance bar, a pull-to-refresh list of transaction sections that expand to
 * show their transactions, and footer buttons for top-up and blocking. State comes from the
 * observable memberCard property, which the host sets, and from MemberCardViewModel, whose
 * transactions, isLoading and dialog drive the list, the refresh indicator and the alerts. User
 * actions leave through the three assignable callbacks, except pull-to-refresh, which calls the
 * view model directly. The two top-level wrappers adapt TransactionItem and TransactionSection to
 * the shared list-row composables.
 */
package app.card

import app.ui.compose.TransactionListItem as ComposeTransactionListItem
import app.ui.compose.TransactionListSectionHeader as ComposeTransactionListSectionHeader
import androidx.compose.runtime.Composable
import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import app.ui.compose.EmptyText
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.alertFromHandler
import app.ui.compose.ZMButton
import app.ui.compose.NavigationBackButton
import app.ui.compose.topAppBar
import app.core.AppConfig
import app.compose.extensions.VerticalAlignment
import app.compose.extensions.footerButton
import app.compose.extensions.conditional
import app.compose.extensions.formatCurrency
import app.compose.extensions.roundedCorners
import nl.fentevex.base.screens.base.ComposeHostScreen
import resources.R
import ui.theme.AppTheme
import wallet.CardItem

/**
 * Wraps the shared row so it accepts a TransactionItem. clickable defaults to whether onClick was
 * given and decides whether the row shows its icon, so passing onClick alone is enough to show the
 * icon.
 */
@Composable
fun TransactionListItem(
    isLastItem: Boolean = false,
    transaction: TransactionItem,
    onClick: (() -> Unit)? = null,
    clickable: Boolean = onClick != null,
    modifier: Modifier = Modifier,
) = Box(modifier) {
    ComposeTransactionListItem(
        title = transaction.title,
        amount = transaction.amount,
        amountString = transaction.amountText,
        isLastItem = isLastItem,
        onItemClick = onClick,
        showIcon = clickable
    )
}

/**
 * expanded and toggleExpanded are only passed through, so the caller owns the expansion state.
 */
@Composable
fun TransactionListSectionHeader(
    transactionSection: TransactionSection,
    expanded: Boolean,
    toggleExpanded: () -> Unit,
    modifier: Modifier = Modifier,
) = Box(modifier) {
    ComposeTransactionListSectionHeader(
        transactionSection.dateText,
        transactionSection.amount,
        transactionSection.amountText,
        expanded,
        toggleExpanded
    )
}

class MemberCardDetailScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * These stay no-ops until the host assigns them, because the view only forwards clicks to
     * them.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onBlockCardPressed: () -> Unit = {}
    var onTopUpCardPressed: () -> Unit = {}

    /**
     * Created on first access, which happens when the content first composes and passes it to
     * Content.
     */
    val viewModel: MemberCardViewModel by lazy {
        MemberCardViewModel()
    }

    /**
     * Assigning a new card recomposes the title, balance bar, footer buttons and notice, and the
     * two derived values below recompute from it. Null means no card is loaded yet, which hides
     * the balance bar and the top-up button.
     */
    var memberCard by mutableStateOf<CardItem?>(null)

    /**
     * A null card counts as not blocked, so the footer label reads as the block action.
     */
    private val cardIsBlocked by derivedStateOf { memberCard?.isBlocked == true }

    val showBalanceBar by derivedStateOf { memberCard?.balance != null }

    var isLoadingOverlay by mutableStateOf(false)

    init {
        composeView.layoutParams =
            ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                Column(modifier = Modifier.fillMaxSize()) {
                    TopBar()
                    // weight(1f) gives this box all the height left after the top bar and the
                    // footer, which keeps the footer pinned at the bottom.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(AppTheme.colors.background)
                    ) {
                        Content(viewModel)
                    }
                    Column(
                        modifier = Modifier.footerButton(),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Top-up appears only when the user setting allows it and a loaded card
                        // has no pending top-up; with a null card, null == false is false, so the
                        // button stays hidden. A blocked card keeps the button visible but
                        // disabled.
                        AnimatedVisibility(
                            visible = AppConfig.currentUserSettings.memberCardsTopUpEnabled && memberCard?.topUpPending == false
                        ) {
                            ZMButton(
                                onClick = { onTopUpCardPressed() },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !cardIsBlocked,
                                colors = AppTheme.colors.buttonColorsFor(AppTheme.colors.primary)
                            ) {
                                Text(stringResource(R.string.top_up_card))
                            }
                        }
                        ZMButton(
                            onClick = { onBlockCardPressed() },
                            modifier = Modifier.fillMaxWidth(),
                            colors = AppTheme.colors.buttonColorsFor(AppTheme.colors.secondary)
                        ) {
                            // One button serves both actions: its label follows cardIsBlocked, but
                            // it always calls onBlockCardPressed, so the callback has to check the
                            // card state itself.
                            Text(stringResource(if (cardIsBlocked) R.string.unblock_card else R.string.block_card))
                        }
                    }
                }
                AnimatedLoaderOverlay(isLoadingOverlay)
                // Reading the dialog once into a local makes the null check and the isVisible
                // check apply to the same object. An alert that exists but is not visible is not
                // composed.
                val alert = viewModel.dialog
                if (alert != null) {
                    if (alert.isVisible) {
                        alertFromHandler(alert)
                    }
                }
            }
        }
    }

    @Composable
    private fun BalanceBar() = Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.surface.copy(alpha = 0.9f))
            .padding(9.dp),
        contentAlignment = Alignment.Center
    ) {
        CompositionLocalProvider(LocalContentColor provides AppTheme.colors.onSurface) {
            // AnimatedVisibility keeps composing the bar while it animates out after the balance
            // becomes null, and only then is the fallback used. Otherwise, for example, a balance
            // of 12.5 goes through formatCurrency into the member_card_balance template.
            Text(
                stringResource(R.string.member_card_balance, memberCard?.balance?.formatCurrency() ?: ""),
                style = AppTheme.typography.body.copy(fontWeight = FontWeight.Bold)
            )
        }
    }

    @Composable
    private fun TopBar() = Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        topAppBar(
            title = {
                Text(
                    text = stringResource(R.string.member_card_title, memberCard?.cardNumber ?: "")
                )
            },
            navigationIcon = {
                NavigationBackButton { onBackButtonClicked() }
            }
        )
    }

    /**
     * Lays out the balance bar above a pull-to-refresh list. When there are no transactions it
     * adds an empty message in a full-size box composed after the column.
     */
    @Composable
    fun Content(
        viewModel: MemberCardViewModel
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
        ) {

            AnimatedVisibility(visible = showBalanceBar) {
                BalanceBar()
            }

            // The indicator mirrors viewModel.isLoading and pulling calls onRefresh; the view
            // never changes the loading state itself.
            SwipeRefresh(
                state = rememberSwipeRefreshState(viewModel.isLoading),
                onRefresh = { viewModel.onRefresh() },
                modifier = Modifier.fillMaxSize()
            ) {
                // Holds the ids of expanded sections, and every section starts collapsed. Because
                // it is remembered inside the refresh content, it persists across refreshes for as
                // long as this content stays composed.
                var expandedSections by remember { mutableStateOf(emptySet<String>()) }
                // every section, followed by its items while it is expanded
                val entries by remember {
                    // expandedSections is read inside, so every toggle rebuilds the list. Example:
                    // sections A (items a1, a2) and B (item b1) with only A expanded give [A, a1,
                    // a2, B].
                    derivedStateOf {
                        viewModel.transactions.map { section ->
                            listOf(section) + if (section.id in expandedSections) section.items else emptyList()
                        }.flatten()
                    }
                }
                val firstItemIds by remember {
                    derivedStateOf {
                        viewModel.transactions.mapNotNull { it.items.firstOrNull()?.id }.toSet()
                    }
                }
                var isToggling by remember { mutableStateOf(false) }
                LaunchedEffect(isToggling) {
                    if (isToggling) {
                        isToggling = false
                    }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = WindowInsets.navigationBars.asPaddingValues()
                ) {
                    // Shown as the first row, ahead of all entries, only while the loaded card has
                    // a top-up pending.
                    if (memberCard?.topUpPending == true) {
                        item {
                            Text(stringResource(R.string.member_card_notice))
                        }
                    }
                    // Keys come from Keyed.key. Its section- and transaction- prefixes keep a
                    // section and a transaction with the same id from colliding, and LazyColumn
                    // needs unique keys.
                    items(entries, key = { it.key }) { entry ->
                        when (entry) {
                            is TransactionSection -> {
                                val expanded = entry.id in expandedSections
                                // A collapsed header closes its own group, so it gets 20dp bottom
                                // padding and bottom rounding. An expanded header gets top
                                // rounding only, and the group's last item supplies the bottom
                                // padding and rounding.
                                TransactionListSectionHeader(
                                    transactionSection = entry,
                                    expanded = expanded,
                                    modifier = Modifier
                                        .conditional(!expanded) { padding(bottom = 20.dp) }
                                        .conditional(expanded) { roundedCorners(VerticalAlignment.TOP) }
                                        .conditional(!expanded) { roundedCorners(VerticalAlignment.BOTTOM) },
                                    toggleExpanded = {
                                        expandedSections = if (expanded) {
                                            // The set is replaced rather than mutated, so
                                            // assigning the new set is what triggers recomposition
                                            // and rebuilds entries.
                                            expandedSections - entry.id
                                        } else {
                                            expandedSections + entry.id
                                        }
                                        isToggling = true
                                    }
                                )
                            }
                            is TransactionItem -> {
                                // A transaction counts as last when its id matches the final item
                                // of any section, checked against every section each time the row
                                // composes.
                                val isLast = viewModel.transactions.any { it.items.lastOrNull()?.id == entry.id }
                                TransactionListItem(
                                    transaction = entry,
                                    isLastItem = isLast,
                                    modifier = Modifier
                                        .conditional(isLast) { padding(bottom = 20.dp) }
                                        .conditional(isLast) { roundedCorners(VerticalAlignment.BOTTOM) }
                                )
                            }
                        }
                    }
                }
            }
        }

        // This sits outside the Column, within the same Box from init, so the message covers the
        // list area. It stays hidden while isLoading is true.
        if (viewModel.transactions.isEmpty() && !viewModel.isLoading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                EmptyText(Modifier.fillMaxWidth(), stringResource(R.string.no_transactions))
            }
        }
    }
}
