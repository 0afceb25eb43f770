/*
 * Shows one member card and its transactions, replacing the card passed in with fresh server data.
 * The card and transaction requests report into the view and into its view model, which holds the
 * shared transaction request, paging, dialog and refresh flags. installInsetsListener wires the
 * view's callbacks and reacts to top-up events; restoreInsets and dispatchPause register a
 * stale-data refresh, and onDestroy cancels the outstanding requests.
 */
package app.card

import androidx.lifecycle.coroutineScope
import app.membercard.block.BlockMemberCardHandler
import app.core.EventBus2
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.membercard.topup.TopUpFinishedEvent
import app.membercard.topup.TopUpScreen
import wallet.CardItem

class MemberCardScreen(private val initialCardValue: CardItem) : DeferredActionScreen() {

    /**
     * Created lazily with this screen as host; viewModel() reads through it, so first use of
     * either builds the view.
     */
    private val cardView by lazy { MemberCardDetailScreenView(context, this) }
    /**
     * The handler reports back three ways: dialog events go to the view model, loading state to
     * the overlay, and a new card replaces the displayed one.
     */
    private val presenter by lazy {
        BlockMemberCardHandler(
            context,
            { event -> viewModel().dialog = event },
            { loading -> cardView.isLoadingOverlay = loading },
            { card -> cardView.memberCard = card }
        )
    }

    /**
     * Fixed at construction, so every URL targets this card even after the displayed card is
     * replaced.
     */
    private val cardId: String = initialCardValue.cardNumber
    private var cardRequest: ItemListRequest<CardItem>? = null

    init {
        visibility = Visibility.GONE
    }

    private fun loadCard() {
        // Cancelling before replacing the reference means only the newest card request can deliver
        // a result.
        cardRequest?.cancel()
        cardRequest = ItemListRequest(
            url = "users/me/cards/$cardId",
            parser = { jsonObj ->
                CardItem(jsonObj)
            },
            onSuccess = { card ->
                cardView.memberCard = card
            },
            onError = { _, _ -> }
        )
    }

    /**
     * The flag is passed unchanged to resetPaging, onItemsLoaded and the failure handler; every
     * call shown passes false.
     */
    private fun loadTransactions(pageNumber: Boolean) {
        viewModel().request?.cancel()
        viewModel().isLoadingItems = true
        viewModel().resetPaging(pageNumber)

        val url = "users/me/cards/$cardId/transactions"
        viewModel().request = PagedListRequest2(
            pageSize = -1,
            path = url,
            parser = { jsonObj ->
                TransactionSection(jsonObj)
            },
            onSuccess = { totalRecords, list ->
                viewModel().onItemsLoaded(pageNumber, totalRecords, list)
            },
            onError = { _, _ ->
                viewModel().onAfterRequestFailure(pageNumber, context) {
                    // The retry reruns the same load with the same flag.
                    loadTransactions(pageNumber)
                }
            }
        )
    }

    private fun registerRefresh() {
        // refreshIfStale decides whether this block runs at all.
        viewModel().refreshIfStale {
            loadCard()
            loadTransactions(false)
        }
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        // Reload after a top-up, or mark for a forced refresh when not on screen
        lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<TopUpFinishedEvent>().collectLatest {
                // collectLatest cancels the previous block when a new event arrives, so a
                // cancelled one stops here.
                currentCoroutineContext().ensureActive()
                // Off screen, only forceRefresh is set instead of loading.
                if (cardView.isAttachedToWindow) {
                    loadCard()
                    loadTransactions(false)
                } else {
                    viewModel().forceRefresh = true
                }
            }
        }

        // Shows the constructor's card immediately, before any request returns.
        cardView.memberCard = initialCardValue
        cardView.onBackButtonClicked = { parentContainer?.pop() }
        viewModel().onRefresh = {
            loadCard()
            loadTransactions(false)
        }

        // Both actions do nothing until a card is displayed, since they need memberCard to be
        // non-null.
        cardView.onBlockCardPressed = {
            cardView.memberCard?.let { card -> presenter.requestBlock(card) }
        }

        cardView.onTopUpCardPressed = {
            cardView.memberCard?.let { card -> parentContainer?.push(TopUpScreen(card)) }
        }
    }

    override fun restoreInsets() {
        super.restoreInsets()
        registerRefresh()
    }

    override fun onPause() {
        super.onPause()
        viewModel().dialog = null
    }

    override fun dispatchPause() {
        super.dispatchPause()
        registerRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        // All three kinds of request are cancelled so none report back after destruction.
        viewModel().request?.cancel()
        cardRequest?.cancel()
        presenter.cancelRequest()
    }

    override fun createView() = cardView
    private fun viewModel() = cardView.viewModel
}
