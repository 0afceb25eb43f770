package app.photoalbums

import app.photoalbum.viewer.PhotoViewerPager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** The photo albums (W7): the albums, an album's photo grid, the viewer whose toggle selects a photo for ordering. */
@Config(qualifiers = "h900dp")
class PhotoAlbumsScreenTest : AppTest() {
    @Test
    fun anAlbumsPhotoIsSelectedInTheViewer() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Photo albums")
        kit.tap("Photo albums")
        shows("Gala night 2025", "Intro week")
        kit.tap("Gala night 2025")
        assertTrue(current is PhotoAlbumDetailPresenter)
        shows("Gala night 2025", "Order photos (disabled)")
        // the first photo of the grid, then the viewer's selection toggle
        kit.tapShownIcon(3)
        assertTrue(activity.navigator.getTopScreen() is PhotoViewerPager)
        kit.tapShownIcon(4)
        kit.back()
        shows("1 photo selected", "Order photos")
        assertFalse(kit.screen().contains("Order photos (disabled)"))
    }
}
