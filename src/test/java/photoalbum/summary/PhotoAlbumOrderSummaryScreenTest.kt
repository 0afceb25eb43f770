package photoalbum.summary

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** Ordering photos: two selected photos priced, a member card chosen, the terms accepted, confirmed. */
@Config(qualifiers = "h900dp")
class PhotoAlbumOrderSummaryScreenTest : AppTest() {
    private fun orderWith(card: String) {
        startAsMember()
        kit.tap("More")
        kit.scroll("Photo albums")
        kit.tap("Photo albums")
        kit.tap("Gala night 2025")
        // the round selection toggles of the first two photos, once the album's photos show (their place in the grid may vary)
        val toggles = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Shape, CircleShape) and hasClickAction())
        repeat(10) { if (toggles.fetchSemanticsNodes().size < 2) kit.settle() }
        for (id in toggles.fetchSemanticsNodes().take(2).map { it.id }) {
            rule.onNode(SemanticsMatcher("toggle $id") { it.id == id }).performClick()
            kit.settle()
        }
        kit.tap("Order photos")
        shows("2 photos × ", "1,50", "2,50", "4,00", "Place order (disabled)")
        kit.tap("Choose a member card")
        kit.tap(card)
        kit.tap("Submit")
        kit.tap("I accept the terms")
        kit.tap("Place order")
        kit.tapLast("Order")
    }

    @Test
    fun selectedPhotosAreOrderedWithAMemberCard() {
        orderWith("6001000101")
        shows("Order placed")
    }

    @Test
    fun aBlockedCardIsRefused() {
        orderWith("6001000102")
        shows("Order failed")
    }
}
