/*
 * Drives RequestSelectionScreen through AppTest's open and kit taps and reads the picks back
 * through the onSelected callback. The multi-select pass's one remaining pick becomes the
 * preselection of the single-select pass, so the two passes must run in this order.
 */
package app.picker

import org.junit.Assert.assertEquals
import org.junit.Test
import testkit.AppTest
import wallet.CardItem

/** Option pickers as their openers push them: options loaded from the path, multi-select toggles, single-select keeps one. */
class RequestSelectionScreenTest : AppTest() {

    @Test
    fun aMultiPickerTogglesItsOptionsAndASinglePickerKeepsOneSelected() {
        startAsMember()
        var picked = listOf<OptionItem>()
        open(RequestSelectionScreen(title = "Cards", requestUrlPath = "users/me/cards", parseItemFunction = ::CardItem,
            toggleOnRepeat = true, selectedItems = mutableListOf(), onSelected = { picked = it }))
        shows("Cards", "Card 6001000101 €\u00a012,50", "Card 6001000102 €\u00a00,00")
        kit.tap("Card 6001000101")
        kit.tap("Card 6001000102")
        // With toggleOnRepeat a second tap on 6001000101 removes it again, so only 6001000102
        // reaches Submit.
        kit.tap("Card 6001000101")
        kit.tap("Submit")
        assertEquals(listOf("6001000102"), picked.map { it.id })
        var one: OptionItem? = null
        open(RequestSelectionScreen(title = "Card", requestUrlPath = "users/me/cards", parseItemFunction = ::CardItem,
            selectedItem = picked.single(), onSelected = { one = it }))
        kit.tap("Card 6001000101")
        // Without toggleOnRepeat a repeated tap leaves the card chosen, and choosing it replaced
        // the preselected 6001000102.
        kit.tap("Card 6001000101")
        kit.tap("Submit")
        assertEquals("6001000101", one?.id)
    }
}
