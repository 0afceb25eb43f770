/*
 * Shows one shop offer in detail: the screen holds the offer, fetches it again on each resume, and
 * pushes its fields into a ShopDetailScreenView that is built once. Loading cancels any earlier
 * request, marks the view as refreshing, and sends the result to onItemLoaded or showError, and
 * both of them clear that mark. The retry button and pull-to-refresh restart the same path. The
 * view also gets the ShopOrder created for this shop type, so quantity changes go into that order.
 */
package app.shop.detail

import app.catalog.Offer
import app.compose.extensions.formatCurrency
import app.core.AlertDialog
import app.main.StringIds
import app.shop.ShopOrder
import app.shop.ShopType
import app.util.getStringResource
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.base.DeferredActionScreen.Visibility
import org.json.JSONObject

class ShopDetailScreen(
    private val shopType: ShopType,
    private val shopItemId: String?
) : DeferredActionScreen() {

    /**
     * This runs after the primary constructor has set shopItem to null, so the given offer is kept
     * and can be shown before the fetch returns.
     */
    constructor(shopType: ShopType, shopItem: Offer) : this(shopType, shopItem.id) {
        this.shopItem = shopItem
    }

    /**
     * Built on first access, so createView and every lifecycle callback share one instance.
     */
    private val screenView: ShopDetailScreenView by lazy { buildView() }
    override fun createView(): ShopDetailScreenView = screenView

    private var request: ItemListRequest<Offer>? = null
    private var shopItem: Offer? = null
    private val shopOrder = ShopOrder.create(shopType)

    init {
        visibility = Visibility.GONE
    }

    override fun onResume() {
        super.onResume()

        screenView.onBackButtonClicked = ::onBackClicked
        screenView.onRefreshPulled = ::onRefresh;

        // Binding before loading shows an offer that is already held without waiting for the
        // network.
        bindShopItem()
        loadShopItem()
    }

    override fun onPause() {
        super.onPause()
        screenView.alertHandler = null
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }

    private fun loadShopItem() {
        // Cancels the in-flight request before a new one replaces it.
        request?.cancel()
        screenView.isRefreshing = true

        request = ItemListRequest(
            url = shopType.urlFor(shopItemId),
            parser = ::parseShopItem,
            onSuccess = ::onItemLoaded,
            onError = ::showError
        )
    }

    private fun parseShopItem(it: JSONObject) = Offer(it)

    private fun onItemLoaded(item: Offer) {
        screenView.isRefreshing = false
        shopItem = item
        bindShopItem()
    }

    private fun showError(error: String, code: Int?) {
        screenView.isRefreshing = false

        val dialog = AlertDialog()
        dialog.text = getStringResource(context, StringIds.loadErrorMessage)
        dialog.title = getStringResource(context, StringIds.loadErrorTitle)
        dialog.setConfirmButton(getStringResource(context, StringIds.retry)) { retry() };
        dialog.setCancelButton(getStringResource(context, StringIds.dismiss));

        screenView.alertHandler = dialog
    }

    private fun retry() {
        loadShopItem()
    }

    private fun onBackClicked() {
        parentContainer?.pop()
    }

    private fun onRefresh() {
        loadShopItem()
    }

    private fun buildView() = ShopDetailScreenView(context, this, shopOrder)

    private fun bindShopItem() {
        // Does nothing while no offer is held, so the page stays unfilled until the first load
        // succeeds.
        shopItem?.let {
            screenView.shopItem = it
            screenView.title = it.title
            screenView.subtitle = it.price.formatCurrency()
            screenView.htmlString = it.text
            screenView.imageUrl = it.image
            screenView.showTitleHeaderLine = false
            screenView.useImagePlaceHolder = true
        }
    }

}
