/*
 * Fills the cart through the More menu's shop and checks checkout against the backend store's
 * shop/activeOffers, shop/orders and users/1/cards collections. ShopOrder holds the cart outside
 * the screens, so emptyCarts clears it after each test to keep one test's items out of the next.
 */
package app.shop

import app.shop.detail.ShopDetailScreen
import app.shop.summary.ShopSummaryScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The shop: catalogue from the More menu, item detail, the cart and checkout with a member card. */
class ShopTest : AppTest() {
    /**
     * Finds an offer item by id by flattening the categories into their subCategories and those
     * into their items; first throws if no item has that id.
     */
    private fun offer(id: String) = backend.store.collection("shop/activeOffers")!!
        .flatMap { c -> c.getJSONArray("subCategories").let { a -> (0 until a.length()).map(a::getJSONObject) } }
        .flatMap { s -> s.getJSONArray("items").let { a -> (0 until a.length()).map(a::getJSONObject) } }.first { it.getString("id") == id }

    @After
    fun emptyCarts() = ShopOrder.clear()

    /** From the More menu: one T-shirt from the list, two polos from the polo's page, then the summary. */
    private fun fillCart() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Shop")
        kit.tap("Shop")
        assertTrue(current is ShopScreen)
        shows("Clothing", "Tickets", "Shirts", "Society T-shirt", "Polo")
        kit.tapBelow("Society T-shirt", 2)
        kit.tap("Polo")
        assertTrue(current is ShopDetailScreen)
        shows("Embroidered logo.")
        kit.tapBelow("Embroidered logo.", 2)
        kit.tapBelow("Embroidered logo.", 2)
        shows("2")
        kit.back()
        kit.tap("Go to order summary")
        assertTrue(current is ShopSummaryScreen)
        shows("Society T-shirt", "Polo")
        // €60,00 is the total for one T-shirt and two polos, and it matches the stored order total
        // checked below.
        kit.scroll("€\u00a060,00")
        shows("€\u00a060,00")
        kit.scroll("I accept the")
    }

    private fun chooseTheCardAndAcceptTheTerms() {
        kit.tapBelow("Member card")
        kit.tap("Card 6001000101")
        kit.tap("Submit")
        kit.scroll("I accept the")
        kit.tapBelow("I accept the")
    }

    @Test
    fun anOrderOfTheCartIsPaidWithAMemberCardAndEmptiesTheCart() {
        fillCart()
        chooseTheCardAndAcceptTheTerms()
        kit.tap("Place order")
        shows("Order placed")
        val order = backend.store.collection("shop/orders")!!.single()
        assertEquals(60.0, order.getDouble("total"), 0.0)
        assertEquals(0, offer("102").getInt("maxRemainingForUser"))
        // The card starts at 12.50, so paying 60 leaves it at -47.50.
        assertEquals(12.5 - 60.0, backend.store.collection("users/1/cards")!!.first().getDouble("balance"), 0.0)
        kit.tap("OK")
        assertTrue(current is ShopScreen)
        assertTrue(ShopOrder.create(ShopType.SHOP).items.isEmpty())
    }

    @Test
    fun anOrderRefusedByTheServerShowsItsMessageAndKeepsTheCart() {
        fillCart()
        chooseTheCardAndAcceptTheTerms()
        // Lowering item 102's remaining allowance to 1 after the cart is filled makes the server
        // refuse the order. shop/orders stays absent, and the cart keeps both of its lines.
        offer("102").put("maxRemainingForUser", 1)
        kit.tap("Place order")
        shows("Order failed", "Not enough left of an item")
        assertEquals(null, backend.store.collection("shop/orders"))
        assertEquals(2, ShopOrder.create(ShopType.SHOP).items.size)
    }
}
