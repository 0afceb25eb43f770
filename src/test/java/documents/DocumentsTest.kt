/*
 * Walks the documents flow against the stub backend. From More it opens the documents screen,
 * flips the digital-only switch and reads the stored user flag back, then opens an issue and
 * counts its pages. The pdfView helper finds the viewer by searching the window's view tree,
 * because the page count is not shown as screen text.
 */
package documents

import android.view.View
import android.view.ViewGroup
import app.pdf.PdfViewerScreen
import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** Documents: the magazine from the More menu, its digital-only switch and an issue in the PDF viewer. */
class DocumentsTest : AppTest() {

    @Test
    fun theDigitalOnlySwitchIsStoredAndAnIssueOpensInThePdfViewer() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Documents")
        kit.tap("Documents")
        assertTrue(current is DocumentsScreen)
        shows("Society magazine", "The latest issues of our magazine.", "Digital only")
        kit.tap("Digital only")
        assertEquals(true, backend.store.find("users", "1")!!.opt("_onlineOnly"))
        kit.scroll("Issue 2 - Winter")
        shows("Issue 1 - Autumn", "Issue 2 - Winter")
        kit.tap("Issue 2 - Winter")
        assertTrue(current is PdfViewerScreen)
        shows("Issue 2 - Winter")
        assertEquals(1, pdfView(activity.window.decorView)!!.pageCount)
    }

    /**
     * Searches depth first: it returns the view itself when it is a PDFView, otherwise the first
     * match among a group's children in order, and null for a leaf that is not one.
     */
    private fun pdfView(v: View): PDFView? = v as? PDFView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { pdfView(g.getChildAt(it)) } }
}
