/*
 * Shows one shop's cart for review and posts it as an order. The cart comes from ShopOrder.create,
 * so it is the same instance the other screens of that shop type use. Tapping a line opens its
 * detail screen. submitOrder passes the cart to ShopOrderRequest together with the view's inputs,
 * namely the terms acceptance and the chosen member card. A placed order empties the cart, posts
 * ShopUpdatedEvent and shows a dialog whose OK pops the summary.
 */
package app.shop.summary

import app.core.AlertDialog
import app.core.EventBus2
import app.events.ShopUpdatedEvent
import app.main.StringIds
import app.picker.RequestSelectionScreen
import app.shop.ShopOrder
import app.shop.ShopType
import app.shop.detail.ShopDetailScreen
import app.util.getStringResource
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreen
import wallet.CardItem

/**
 * The cart of one shop with its total, the member card (when the shop uses member cards) and the
 * terms; submitting posts the order. After an order the cart is emptied, the shop reloads and the
 * summary closes.
 */
class ShopSummaryScreen(private val shopType: ShopType) : DeferredActionScreen() {

    /**
     * Shared per shop type, so lines changed on the list or detail screens show here, and clearing
     * it here clears it for them.
     */
    private val shopOrder = ShopOrder.create(shopType)
    private val summaryView by lazy { ShopOrderSummaryScreenView(context, this, shopType, shopOrder) }
    /**
     * Only the latest order request; kept so a resubmit or onDestroy can cancel it.
     */
    private var request: ShopOrderRequest? = null

    override fun createView() = summaryView

    override fun installInsetsListener() {
        super.installInsetsListener()
        summaryView.onBackButtonClicked = { parentContainer?.pop() }
        summaryView.onShopItemClicked = { parentContainer?.push(ShopDetailScreen(shopType, it)) }
        summaryView.onTermsLinkClicked = { parentContainer?.push(TextPageScreen("textpages/shop_terms", true)) }
        summaryView.onSelectMemberCardButtonClicked = ::openMemberCardSelection
        summaryView.onSubmitButtonClicked = ::submitOrder
    }

    override fun onPause() {
        super.onPause()
        // Clears the dialog whenever the screen is paused.
        summaryView.alertHandler = null
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }

    private fun openMemberCardSelection() {
        // The picker lists GET users/me/cards, marks the card already chosen and writes the choice
        // back to the view; a null choice clears the card.
        parentContainer?.push(
            RequestSelectionScreen(
                title = getStringResource(context, StringIds.member_card_selection_title),
                requestUrlPath = "users/me/cards",
                parseItemFunction = ::CardItem,
                selectedItem = summaryView.memberCardInput,
                onSelected = { summaryView.memberCardInput = it as CardItem? }
            )
        )
    }

    private fun submitOrder() {
        // A previous submit still pending is cancelled, and the loader stays on until one of the
        // two callbacks runs.
        request?.cancel()
        summaryView.loading = true
        request = ShopOrderRequest(
            shopType,
            shopOrder,
            summaryView.termsAccepted,
            summaryView.memberCardInput,
            ::onOrderPlaced,
            ::onOrderFailed
        )
    }

    private fun onOrderPlaced() {
        summaryView.loading = false
        // The cart is emptied before the dialog shows, so it stays empty even if the user leaves
        // without tapping OK.
        shopOrder.clear()
        EventBus2.post(ShopUpdatedEvent())
        summaryView.alertHandler = AlertDialog.okDialog(
            title = getStringResource(context, StringIds.order_placed_title),
            text = getStringResource(context, StringIds.order_placed_message),
            onOKClicked = { parentContainer?.pop() }
        )
    }

    /** The server's message when it sent one, else the general failure text. */
    private fun onOrderFailed(message: String) {
        summaryView.loading = false
        summaryView.alertHandler = AlertDialog.okDialog(
            title = getStringResource(context, StringIds.order_failed_title),
            text = message.ifEmpty { getStringResource(context, StringIds.order_failed_message) }
        )
    }
}
