package app.photoalbums

import android.content.Intent
import app.photoalbum.viewer.PhotoViewerPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** The photo albums: the albums, an album's photo grid, the viewer whose toggle selects a photo for ordering and whose Share hands the photo on. */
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
        kit.tapShownIcon(5) // below the two photos' selection toggles
        assertTrue(activity.navigator.getTopScreen() is PhotoViewerPager)
        kit.tapShownIcon(-1)
        // Share loads the photo from the backend (on its own threads) and hands it to the share sheet
        kit.tapShownIcon(2)
        kit.tap("Share")
        val chooser = (1..20).firstNotNullOfOrNull { kit.settle(); kit.intents().lastOrNull() }
        assertTrue(kit.screen(), chooser != null)
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM))
        kit.back()
        shows("1 photo selected", "Order photos")
        assertFalse(kit.screen().contains("Order photos (disabled)"))
    }
}
