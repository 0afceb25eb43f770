/*
 * Loads one deal by its id and shows it through a DealDetailView that shares itemState with this
 * screen. The view reads that state for its footer button, while showDeal copies the deal's fields
 * into the view's own properties. installInsetsListener wires the view's callbacks and registers
 * onItemUpdated under the PromoItem key of EventBus.listeners, then either fetches the deal or
 * shows the one already held. A successful load stores the deal and broadcasts it to all PromoItem
 * listeners, this screen included, and that broadcast is what calls showDeal. onDestroy removes
 * the registration and cancels any pending request.
 */
package app.deals

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import app.compose.extensions.openUrl
import app.core.AlertDialog
import app.core.EventBus
import app.main.StringIds
import app.promo.PromoItem
import app.util.getStringResource
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.base.DeferredActionScreen.Visibility
import nl.fentevex.base.screens.textpage.TextPageScreenView
import org.json.JSONObject

/**
 * Detail page for a single deal item.  Shows the deal's title, subtitle,
 * image and description, plus a button when one is defined.
 */
class DealItemScreen(private val itemId: String?) : DeferredActionScreen() {

    /**
     * Shared with DealDetailView so its footer button recomposes when the deal changes; it stays
     * null until a deal is loaded or passed in.
     */
    private val itemState = mutableStateOf<PromoItem?>(null)

    private val currentDeal: PromoItem? get() = itemState.value

    /**
     * Created on first use, so every later read returns the same view that createView hands out.
     */
    private val screenView by lazy { DealDetailView(context, this, itemState) }

    init {
        visibility = Visibility.GONE
    }

    /** Optional convenience constructor that pre-fills the deal object. */
    constructor(item: PromoItem) : this(item.id) {
        // Pre-filling makes installInsetsListener show this deal at once instead of fetching it.
        itemState.value = item
    }

    override fun installInsetsListener() {
        super.installInsetsListener()
        screenView.onBackButtonClicked = {
            parentContainer?.pop()
        }
        screenView.onRefreshPulled = { getDeal() }

        screenView.openURL = { url ->
            context.openUrl(Uri.parse(url))
        }

        // Listen for updated deal items posted on the event bus.
        val listeners = EventBus.listeners
        // When no PromoItem listener exists yet a new list is created, and it is stored back so
        // later broadcasts find it.
        val list = listeners[PromoItem::class] ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        list.add(this::onItemUpdated as (List<Any>) -> Unit)
        listeners[PromoItem::class] = list

        // This runs after the listener is registered, so the broadcast from onDealLoaded reaches
        // this screen.
        if (currentDeal == null) getDeal() else showDeal()
    }

    override fun onPause() {
        super.onPause()
        screenView.alertHandler = null
    }

    override fun createView(): TextPageScreenView = screenView

    override fun onDestroy() {
        super.onDestroy()
        val listeners = EventBus.listeners
        val list = listeners[PromoItem::class] ?: ArrayList()
        @Suppress("UNCHECKED_CAST")
        list.remove(this::onItemUpdated as (List<Any>) -> Unit)
        listeners[PromoItem::class] = list
        request?.cancel()
    }

    private var request: ItemListRequest<PromoItem>? = null

    private fun setDeal(item: PromoItem) {
        itemState.value = item
    }

    private fun getDeal() {
        // Cancelling first means only the newest request can update the deal, for example when
        // refresh is pulled twice in a row.
        request?.cancel()
        screenView.isRefreshing = true
        request = ItemListRequest(
            url = "deal-items/$itemId",
            onSuccess = this::onDealLoaded,
            onError = { message, statusCode -> showError(message, statusCode) },
            parser = this::toItem
        )
    }

    private fun toItem(json: JSONObject): PromoItem {
        return PromoItem(json)
    }

    private fun onDealLoaded(item: PromoItem) {
        screenView.isRefreshing = false
        setDeal(item)
        // Notify every listener for deal items, this screen included.
        val items = arrayOf(item)
        // This screen's own onItemUpdated is among the listeners; it matches the new item by id
        // and calls showDeal, which puts the loaded deal on screen.
        EventBus.listeners[PromoItem::class]?.let { listeners ->
            for (listener in listeners) {
                listener(items.toList())
            }
        }
    }

    private fun showError(error: String, statusCode: Int?) {
        screenView.isRefreshing = false
        val alert = AlertDialog().apply {
            text = getStringResource(context, StringIds.dealLoadErrorText)
            title = getStringResource(context, StringIds.dealLoadErrorTitle)
            // Retry calls getDeal again, which turns the refresh indicator back on.
            setConfirmButton(getStringResource(context, StringIds.retry)) { getDeal() }
            setCancelButton(getStringResource(context, StringIds.cancel))
        }
        screenView.alertHandler = alert
    }

    private fun onItemUpdated(items: List<PromoItem>) {
        // Lists without the current deal's id are ignored, so an update for another deal leaves
        // this view unchanged.
        val updated = items.find { it.id == currentDeal?.id } ?: return
        setDeal(updated)
        showDeal()
    }

    private fun showDeal() {
        // Nothing is drawn into the view until a deal is held.
        val d = currentDeal ?: return
        screenView.imageUrl = d.image
        screenView.title = d.title
        screenView.subtitle = d.subtitle
        screenView.showTitleHeaderLine = true
        screenView.htmlString = d.description
    }
}
