package app.formmenu

import app.forms.FormScreen
import app.pdf.PdfViewerScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The form's menu picker: counts are kept on save only; the menu itself opens as a PDF. */
class FormMenuScreenTest : AppTest() {
    private val top get() = activity.navigator.getTopScreen()

    @Test
    fun savedCountsFillTheFieldAndLeavingWithoutSavingKeepsThem() {
        startAsMember()
        open(FormScreen("1", "Feedback"))
        // the menu field is the form's last, just above its send button
        kit.scroll("Send")
        kit.tap("Choose")
        assertTrue(top is FormMenuScreen)
        shows("Choose drinks", "Coffee", "Tea")
        repeat(2) { kit.tapBelow("Coffee", 2) }
        kit.tap("Save")
        shows("2× Coffee")
        kit.tapBelow("Drinks at the next meeting")
        kit.tapBelow("Tea", 2)
        kit.back()
        shows("2× Coffee")
        kit.tapBelow("Drinks at the next meeting")
        // the menu button under the title, right of the back button
        kit.tapBelow("Choose drinks", 2)
        assertTrue(top is PdfViewerScreen)
    }
}
