package dating

import android.graphics.Bitmap
import app.dating.DatingIntroScreen
import app.more.MoreMenuScreen
import dating.tabs.DatingTabsScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import testkit.AppTest
import java.io.File

/**
 * The own dating profile and its settings: pause, then delete the profile, which leaves dating for More.
 * The member may still date, so Dating opens the intro, and the profile made there is published in the tabs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DatingProfileScreenTest : AppTest() {
    private fun mine() = backend.store.collection("dating/profiles")!!.firstOrNull { it.optString("_owner") == "1" }

    @Test
    fun theProfileIsPausedAndDeletedThenMadeAgainThroughTheIntro() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Dating")
        kit.tap("Dating")
        kit.tap("My profile")
        shows("Board member who likes sailing.")
        kit.tapShownIcon(2)
        kit.tap("Pause dating")
        assertTrue(mine()!!.getBoolean("isPaused"))
        kit.tap("Delete dating profile")
        kit.tapLast("Delete")
        assertFalse(mine()!!.getBoolean("isPublished"))
        kit.tapLast("OK")
        assertTrue(current is MoreMenuScreen)
        kit.tap("Dating")
        assertTrue(current is DatingIntroScreen)
        kit.tap("Next")
        kit.tap("Finish")
        kit.scroll("Photos")
        kit.tap("Choose how you identify")
        kit.tap("Man", 2)
        kit.tap("Submit")
        kit.tap("Choose who you want to meet")
        kit.tap("Women")
        kit.tap("Submit")
        kit.scroll("Upload a photo")
        kit.tap("Upload a photo")
        kit.pick(File.createTempFile("sailing", ".jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        })
        // the picked image is copied in the background: settle does not wait for it
        repeat(20) { if (!kit.screen().contains("ImagePickerPhoto_")) kit.settle() }
        kit.tap("Save")
        assertTrue(current is DatingTabsScreen)
        assertTrue(mine()!!.getBoolean("isPublished"))
    }
}
