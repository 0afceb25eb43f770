/*
 * Walks the member card features from the profile and checks the stub backend's card records after
 * each step. The card helper looks up one of user 1's stored cards by number. tapButton picks the
 * exact button among lines that repeat its text, and photo makes a real JPEG for the picker.
 * Top-ups leave the app through a browser intent and return through vindicat links. Some steps run
 * off the main thread, so those tests poll with repeated settles instead of a single one.
 */
package app.cards

import android.content.Intent
import app.card.MemberCardScreen
import app.membercard.AddCardAction
import app.membercard.topup.TopUpScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import stubs.backend.markTopUpPaid
import testkit.AppTest
import java.io.File

/** Member cards: the list from the profile, a card's transactions, blocking, registering and topping up. */
class MemberCardsTest : AppTest() {
    /**
     * first throws if no card of user 1 has this number, which fails the test.
     */
    private fun card(number: String) = backend.store.collection("users/1/cards")!!.first { it.getString("cardNumber") == number }

    private fun openCards() {
        startAsMember()
        kit.tap("Profile")
        kit.tap("My member cards")
        assertTrue(current is CardListScreen)
    }

    @Test
    fun theCardListOpensACardWithItsTransactionsAndBlocksIt() {
        openCards()
        shows("Card 6001000101", "Blocked cards", "Card 6001000102")
        kit.tap("Card 6001000101")
        assertTrue(current is MemberCardScreen)
        // Amounts carry a no-break space between the euro sign and the number.
        shows("Balance: €\u00a012,50", "€\u00a0-4,50", "€\u00a017,50")
        kit.tap("€\u00a0-4,50")
        shows("Coffee", "Sandwich")
        kit.tap("Block card")
        kit.tapLast("Block")
        // Blocking is checked in the store as well, not just on the screen.
        assertTrue(card("6001000101").getBoolean("isBlocked"))
        shows("Your card is blocked.", "cards@example.org")
        kit.tap("OK")
        shows("Unblock card")
        kit.back()
        // the blocked card moved to the blocked section of the list
        assertTrue(kit.screen().substringAfter("Blocked cards").contains("6001000101"))
    }

    @Test
    fun anAlreadyBlockedCardIsNotSentToTheServerAgain() {
        openCards()
        // Card 6001000102 starts blocked. Its Unblock tap only ends in a notice, and the stored
        // flag stays true.
        kit.tap("Card 6001000102")
        kit.tap("Unblock card")
        shows("This card is already blocked.")
        assertTrue(card("6001000102").getBoolean("isBlocked"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked photo is decoded
    fun aCardIsRegisteredAfterTheTermsAreReadAndAccepted() {
        (backend.store.data["textpages/member_card_terms"] as JSONObject).put("text", "<p>Terms.</p>".repeat(60) + "<p>End of the terms.</p>")
        openCards()
        // a top-up opened the payment page (outside the app) before the card is added
        kit.tap("Card 6001000101")
        kit.tap("Top up card")
        kit.tap("€ 25")
        tapButton("Top up")
        kit.back()
        kit.back()
        // The add-card entry is reached below the Blocked cards section of the list.
        kit.tapBelow("Blocked cards", 2)
        assertTrue(current is AddCardAction)
        // Accept stays disabled until the long terms, 61 paragraphs as set above, are scrolled to
        // their last one.
        shows("Accept (disabled)")
        kit.scroll("End of the terms.")
        kit.tap("Accept")
        shows("Add member card", "Card number: [")
        kit.type("Card number", "6001000999")
        kit.tapBelow("Photo of your card")
        kit.pick(photo())
        // the photo is copied and the upload built off the main thread, which settle does not wait for
        repeat(20) { if (!kit.screen().contains("ImagePickerPhoto_")) kit.settle() }
        tapButton("Add card")
        // Polls up to 20 settles until the success message appears.
        repeat(20) { if (!kit.screen().contains("Your member card has been added.")) kit.settle() }
        shows("Card 6001000999 added")
        kit.tap("OK")
        assertTrue(current is CardListScreen)
        shows("Card 6001000999")
        // The uploaded photo reached the stub backend's files.
        assertTrue(backend.files.isNotEmpty())
    }

    @Test
    fun aTopUpOpensThePaymentPageAndTheReturnLinkReloadsTheCard() {
        openCards()
        kit.tap("Card 6001000101")
        kit.tap("Top up card")
        assertTrue(current is TopUpScreen)
        kit.tap("€ 25")
        tapButton("Top up")
        val page = kit.intents().last { it.action == Intent.ACTION_VIEW }
        // The top-up opens the backend's page for payment 1, and the card records the top-up as
        // pending meanwhile.
        assertEquals("${backend.rootUrl}payments/1", page.dataString)
        assertEquals("pending", card("6001000101").getString("topUpStatus"))
        // the payment page answers unpaid until the payment is made
        kit.link("vindicat://top-up-payment/pending")
        shows("Top-up pending")
        // The balance stays 12.50 while the payment is pending. After markTopUpPaid and the
        // success link it reads 37.50, which is 12.50 plus the 25 top-up.
        assertEquals(12.5, card("6001000101").getDouble("balance"), 0.0)
        backend.markTopUpPaid("1")
        kit.link("vindicat://top-up-payment/success")
        shows("Topped up")
        kit.tap("OK")
        assertTrue(current is MemberCardScreen)
        shows("Balance: €\u00a037,50")
    }

    /**
     * Taps a button whose text also occurs inside other lines. It first fails if no line equals
     * the text. It then passes kit.tap one past the position of the last exact match among the
     * lines that contain the text, ignoring case. For example, the lines "Top up card" and "Top
     * up" both contain "Top up"; the exact match is at position 1, so the index passed is 2.
     */
    private fun tapButton(text: String) {
        kit.screen().lines().count { it == text }.let { assertFalse("no \"$text\"", it == 0) }
        kit.tap(text, kit.screen().lines().filter { it.contains(text, ignoreCase = true) }.indexOfLast { it == text } + 1)
    }

    /**
     * Writes an 8×8 bitmap as a JPEG at quality 90 to a temp file, giving the picker a real image
     * to decode.
     */
    private fun photo(): File = File.createTempFile("card", ".jpg").apply {
        val bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
        outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
