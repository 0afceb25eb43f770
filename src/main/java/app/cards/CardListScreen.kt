/*
 * Shows the user's cards from "users/me/cards" in a list and turns list gestures into navigation,
 * refresh and block requests. Each load goes through loadCards, which cancels the pending request,
 * then either replaces the list contents or shows a retry alert. Two event-bus subscriptions keep
 * the list current: one swaps in an updated card, the other reloads now or marks forceRefresh.
 * refreshIfStale, called on restoreInsets and dispatchPause, uses lastLoadedAt and forceRefresh to
 * decide whether to reload. onDestroy cancels both the list request and the block presenter's
 * request.
 */
package app.cards

import androidx.lifecycle.coroutineScope
import app.card.MemberCardScreen
import app.core.AlertDialog
import app.core.EventBus2
import app.main.StringIds
import app.membercard.AddCardAction
import app.membercard.CardListView
import app.membercard.block.BlockMemberCardHandler
import app.membercard.card.CardHolder
import app.membercard.topup.TopUpScreen
import app.util.getStringResource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import nl.fentevex.base.networking.requests.PagedListRequest
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject
import wallet.CardItem

class CardListScreen(private val message: String? = null) : DeferredActionScreen() {

    /**
     * Kept so the next loadCards call or onDestroy can cancel the pending request.
     */
    private var cardsRequest: PagedListRequest2<CardItem>? = null
    /**
     * Epoch millis of the last successful load; it stays 0 until then, so the first staleness
     * check always finds the data older than 30 minutes.
     */
    private var lastLoadedAt = 0L
    /**
     * Set when a reload event arrives while the view is detached, so the next refreshIfStale call
     * reloads whatever the data's age.
     */
    private var forceRefresh = false

    private val cardListView: MemberCardsScreenView by lazy { createCardListView() }
    /**
     * Its callbacks send the block flow's alerts and loading state into this screen's view.
     */
    private val cardPresenter: BlockMemberCardHandler by lazy { createCardPresenter() }

    override fun createView() = cardListView

    private fun createCardListView(): MemberCardsScreenView {
        return MemberCardsScreenView(context, this)
    }

    private fun createCardPresenter(): BlockMemberCardHandler {
        return BlockMemberCardHandler(context,
            setAlertHandler = { applyAlert(it) },
            setIsLoadingOverlay = { applyLoadingOverlay(it) })
    }

    private fun applyAlert(alert: AlertDialog?) {
        cardListView.alertHandler = alert
    }

    private fun applyLoadingOverlay(visible: Boolean) {
        cardListView.loadingOverlay = visible
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        // Replace a card in the list when an updated version of it is published.
        lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<CardHolder>().collectLatest { event ->
                currentCoroutineContext().ensureActive()
                // Cards are matched by card number; with no match, indexOfFirst returns -1 and the
                // event is ignored.
                val index = cardListView.items.indexOfFirst { it.cardNumber == event.card.cardNumber }
                if (index >= 0) cardListView.items[index] = event.card
            }
        }
        // Reload now if visible, otherwise on the next resume.
        lifecycle.coroutineScope.launch {
            EventBus2.events.filterIsInstance<CardListView>().collectLatest {
                currentCoroutineContext().ensureActive()
                // A reload only runs while the view is on screen; otherwise it waits for the next
                // refreshIfStale call.
                if (cardListView.isAttachedToWindow) {
                    loadCards()
                } else {
                    forceRefresh = true
                }
            }
        }
        cardListView.onBackButtonClicked = { onBackClicked() }
        cardListView.onRefreshPulled = { onRefreshPulled() }
        cardListView.onItemClicked = { onCardClicked(it) }
        cardListView.onBlockCard = { onCardBlocked(it) }
        cardListView.onAddButtonClicked = { onAddCardClicked() }
        // The optional message from the constructor is shown as an alert when the listeners are
        // installed.
        message?.let {
            cardListView.alertHandler = TopUpScreen.createAlert(context, it)
        }
    }

    override fun restoreInsets() {
        super.restoreInsets()
        refreshIfStale()
    }

    override fun onPause() {
        super.onPause()
        // A visible alert is dropped on pause.
        cardListView.alertHandler = null
    }

    override fun dispatchPause() {
        super.dispatchPause()
        refreshIfStale()
    }

    override fun onDestroy() {
        super.onDestroy()
        cardsRequest?.cancel()
        cardPresenter.cancelRequest()
    }

    // Reloads when forced or when the last load is older than 30 minutes.
    private fun refreshIfStale() {
        val age = System.currentTimeMillis() - lastLoadedAt
        // The limit is 1,800,000 ms. Data loaded 10 minutes ago has an age of 600,000, so it is
        // kept unless forceRefresh is set.
        val shouldLoad = forceRefresh || age > 30 * 60 * 1000
        if (shouldLoad) loadCards()
    }

    private fun loadCards() {
        // Any pending request is cancelled before the new one replaces it in cardsRequest.
        cardsRequest?.cancel()
        cardListView.isRefreshing = true
        cardsRequest = PagedListRequest2(
            pageSize = -1,
            path = "users/me/cards",
            parser = { toCard(it) },
            onSuccess = { _, cards -> onCardsLoaded(cards) },
            onError = { err, _ -> onCardsError(err) })
    }

    private fun onCardsLoaded(items: List<CardItem>) {
        cardListView.isRefreshing = false
        // Clearing before addAll replaces the list rather than appending to it.
        cardListView.items.clear()
        cardListView.items.addAll(items)
        cardListView.firstDataLoaded = true
        lastLoadedAt = System.currentTimeMillis()
    }

    private fun onCardsError(error: String) {
        cardListView.isRefreshing = false
        cardListView.alertHandler = AlertDialog().apply {
            text = getStringResource(context, StringIds.cardsLoadErrorText)
            title = getStringResource(context, StringIds.cardsLoadErrorTitle)
            // Retry runs loadCards again, which also restarts the refresh indicator.
            setConfirmButton(getStringResource(context, StringIds.retry)) { retryLoad() }
            setCancelButton(getStringResource(context, StringIds.cancel))
        }
    }

    private fun retryLoad() {
        loadCards()
    }

    private fun toCard(item: JSONObject) = CardItem(item)

    private fun onBackClicked() {
        parentContainer?.pop()
    }

    private fun onRefreshPulled() {
        loadCards()
    }

    private fun onCardClicked(card: CardItem) {
        parentContainer?.push(MemberCardScreen(card))
    }

    private fun onCardBlocked(card: CardItem) {
        // Its alerts and loading overlay return through applyAlert and applyLoadingOverlay.
        cardPresenter.requestBlock(card)
    }

    private fun onAddCardClicked() {
        parentContainer?.push(AddCardAction())
    }
}
