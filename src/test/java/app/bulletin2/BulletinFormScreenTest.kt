/*
 * Posts a bulletin through the form, choosing a photo, a category, a sender, a title and a
 * description. It then checks the stored bulletin's fields and media count in the fake backend. A
 * tall screen keeps the form's controls reachable, and native graphics lets the test encode a real
 * JPEG.
 */
package app.bulletin2

import org.junit.Assert.assertEquals
import android.graphics.Bitmap
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Config
import testkit.AppTest
import java.io.File

/** Posting a bulletin: a category from the picker, title, description and a photo from the gallery, saved. */
@Config(qualifiers = "h900dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BulletinFormScreenTest : AppTest() {
    @Test
    fun aBulletinIsPostedInTheChosenCategory() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Bulletin board")
        kit.tap("Bulletin board")
        kit.tapShownIcon(-1)
        // Save stays disabled while the form is still empty.
        shows("New bulletin", "Choose a category", "Save (disabled)")
        // the photo first: it is copied in the background while the rest is filled in
        kit.tap("Upload a photo")
        // A real 40 by 40 JPEG is written to a temporary file, so the form receives an image it
        // can read.
        kit.pick(File.createTempFile("lamp", ".jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        })
        kit.tap("Choose a category")
        kit.tap("For sale")
        // Submit closes the category picker with For sale chosen.
        kit.tap("Submit")
        kit.tap("Choose a sender")
        kit.tap("Jan")
        // The sender picker is confirmed with its own Save before the form's fields are filled.
        kit.tap("Save")
        kit.type("Title", "Desk lamp")
        kit.type("Description", "Works fine, 10 euros.")
        kit.tap("Save")
        shows("Your changes have been saved.")
        val posted = backend.store.collection("bulletin")!!.first()
        // Category id 2 is For sale, the owner type is user because Jan was chosen as sender, and
        // the one media item is the uploaded photo.
        assertEquals(listOf("Desk lamp", "Works fine, 10 euros.", "2", "user", 1),
            listOf(posted.getString("title"), posted.getString("description"), posted.getJSONObject("category").getString("id"), posted.getString("ownerType"),
                posted.getJSONArray("media").length()))
        kit.tap("OK")
        shows("Bulletin board")
    }
}
