/*
 * Posts a news item as a member. A 40 by 40 JPEG is written to a temporary file and handed over as
 * the gallery pick. The test then checks the stored record's title, its single media entry and its
 * date, and that the news list shows the post. NATIVE graphics mode lets Bitmap.compress write
 * real JPEG bytes.
 */
package app.newspost

import android.graphics.Bitmap
import news.NewsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import testkit.AppTest
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset

/** Posting news: title, date from the date picker, a photo from the gallery, text, confirmed; the list shows it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostNewsScreenTest : AppTest() {
    @Test
    fun newsIsPostedAfterConfirming() {
        startAsMember()
        kit.tap("More")
        kit.tap("News")
        kit.tapShownIcon(-1)
        kit.type("Title", "Lustrum announced")
        kit.tap("Upload a photo")
        kit.pick(File.createTempFile("lustrum", ".jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        })
        repeat(20) { if (!kit.screen().contains("ImagePickerPhoto_")) kit.settle() } // the photo is copied off the main thread
        kit.tapBelow("Date")
        kit.tap("OK")
        kit.type("Text", "The lustrum is next year.")
        kit.tap("Publish")
        // The first Publish asks for confirmation; tapLast hits the later match, the one that
        // confirms.
        kit.tapLast("Publish")
        val posted = backend.store.collection("news")!!.first()
        assertEquals("Lustrum announced", posted.getString("title"))
        assertEquals(1, posted.getJSONArray("media").length())
        // Accepting the picker unchanged gives today, stored as the epoch seconds of midnight UTC
        // rather than local midnight.
        assertEquals(LocalDate.now().atStartOfDay(ZoneOffset.UTC).toEpochSecond(), posted.getLong("date"))
        assertTrue(current is NewsScreen)
        shows("Lustrum announced", "The lustrum is next year.")
    }
}
