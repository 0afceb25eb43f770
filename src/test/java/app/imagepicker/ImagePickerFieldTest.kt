package app.imagepicker

import android.graphics.Bitmap
import app.membercard.MemberCardScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import testkit.AppTest
import java.io.File

/** Image picker fields in the card registration form: a picked photo shows with its file name and can be removed again. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePickerFieldTest : AppTest() {

    @Test
    fun aPickedPhotoShowsInTheFieldAndIsRemovedAgain() {
        startAsMember()
        open(MemberCardScreen(true))
        kit.type("Card number", "6001000999")
        shows("Upload a photo", "Add card (disabled)")
        kit.tap("Upload a photo")
        val photo = File.createTempFile("cardphoto", ".jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        kit.pick(photo)
        // the picked image is copied, scaled, into a file of the picker's own, off the main thread: settle does not wait for it
        repeat(20) { if (!kit.screen().contains("ImagePickerPhoto_")) kit.settle() }
        shows("ImagePickerPhoto_")
        assertTrue(!kit.screen().contains("Upload a photo"))
        kit.tapBelow("ImagePickerPhoto_", 1)
        shows("Upload a photo", "Add card (disabled)")
    }
}
