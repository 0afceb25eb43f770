package photoalbum.summary

import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** Ordering photos (W8): two selected photos priced, a member card chosen, the terms accepted, confirmed. */
@Config(qualifiers = "h900dp")
class PhotoAlbumOrderSummaryScreenTest : AppTest() {
    private fun orderWith(card: String) {
        startAsMember()
        kit.tap("More")
        kit.scroll("Photo albums")
        kit.tap("Photo albums")
        kit.tap("Gala night 2025")
        kit.settle() // the album's photos, then their selection toggles
        // the selection toggles of the first two photos
        kit.tapShownIcon(3)
        kit.tapShownIcon(4)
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
