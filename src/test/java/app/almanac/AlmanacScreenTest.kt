package app.almanac

import android.content.pm.PackageManager
import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testkit.AppTest
import java.io.File

/** A group admin edits a house's description and photo in the item editor, and sees its change requests. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlmanacScreenTest : AppTest() {
    @Test
    fun theAdminSavesTheGroupsDescription() {
        // the device has a camera, as the start driver's has
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        startAsMember()
        kit.tap("More")
        kit.scroll("Groups")
        kit.tap("Groups")
        kit.tap("Houses")
        kit.tap("De Kroon")
        // the edit icon beside the title
        kit.tapShownIcon(2)
        assertTrue(current is AlmanacScreen)
        kit.type("Description", "A student house in the centre, since 1920.")
        kit.scroll("Save")
        kit.tap("Save")
        shows("The description has been saved.")
        assertEquals("A student house in the centre, since 1920.", backend.store.find("house", "11")!!.getString("description"))
        kit.tap("OK")
        // a new photo: with a camera the editor asks take or choose; the copy runs in the background
        kit.tapShownIcon(2)
        kit.tap("Change photo")
        kit.tap("Choose from library")
        kit.pick(File.createTempFile("hall", ".jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        })
        repeat(10) { kit.settle() }
        kit.scroll("Save")
        kit.tap("Save")
        shows("The photo has been saved.")
        assertTrue(backend.store.find("house", "11")!!.getString("imageUrl").contains("/files/"))
        kit.tap("OK")
        // the change requests tab: one confirm dialog
        kit.tapShownIcon(2)
        kit.tap("Requests")
        kit.tap("Approve")
        assertEquals(1, kit.screen().lines().count { it == "Are you sure?" })
    }
}
