package app.pdf

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The PDF viewer as the More menu opens a PDF item: shared by its address; a file that is no PDF offers a retry. */
class PdfViewerTest : AppTest() {

    @Test
    fun aPdfFromTheMoreMenuIsSharedByItsAddress() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Statutes")
        kit.tap("Statutes")
        assertTrue(current is PdfViewerScreen)
        kit.tapBelow("Statutes", 2)
        val chooser = kit.intents().last { it.action == Intent.ACTION_CHOOSER }
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${backend.rootUrl}files/statutes.pdf", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aDownloadThatIsNoPdfShowsTheErrorWithRetry() {
        startAsMember()
        open(PdfViewerScreen("Broken", "${backend.rootUrl}api/magazine"))
        shows("Retry")
    }
}
