/*
 * Checks how a card reads in lists and pickers: formatCurrency writes euro amounts in the Dutch
 * format with a non-breaking space after the sign, the title joins number and balance unless the
 * card is a registration card, and only the topUpStatus "pending" sets topUpPending.
 */
package wallet

import app.compose.extensions.formatCurrency
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A card as lists and pickers show it: euro amounts in the Dutch format whatever the device, a registration card by its number. */
@RunWith(RobolectricTestRunner::class)
class CardItemTest {
    /**
     * Every card starts as number 6001, not blocked; a pair with the same key replaces that
     * default, because map plus keeps the right-hand value.
     */
    private fun card(vararg fields: Pair<String, Any>) =
        CardItem(JSONObject(mapOf("cardNumber" to "6001", "isBlocked" to false) + fields))

    @Test
    fun amountsUseTheDutchEuroFormat() {
        assertEquals("€\u00a01.234,50", 1234.5.formatCurrency())
        assertEquals("€\u00a0-4,50", (-4.5).formatCurrency())
        assertEquals("€\u00a00,00", 0.0.formatCurrency())
    }

    @Test
    fun theTitleShowsTheBalanceUnlessTheCardOnlyRegisters() {
        assertEquals("Card 6001 €\u00a012,50", card("balance" to 12.5).title)
        assertEquals("Card 6001 ", card().title)
        assertEquals("6001", card("balance" to 3.0, "isRegistrationCard" to true).title)
    }

    @Test
    fun onlyThePendingStatusMarksATopUpUnderWay() {
        assertTrue(card("topUpStatus" to "pending").topUpPending)
        assertFalse(card("topUpStatus" to "success").topUpPending)
        assertFalse(card().topUpPending)
    }
}
