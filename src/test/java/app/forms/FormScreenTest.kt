/*
 * Opens form 1 as a member and prints the view's visibility, loading and title state and the
 * rendered screen text; it asserts nothing.
 */
package app.forms

import org.junit.Test
import testkit.AppTest

class FormScreenTest : AppTest() {
    @Test
    fun debug() {
        startAsMember()
        val s = FormScreen("1", "Feedback")
        open(s)
        println("DBG visible=" + s.view.contentVisible + " loading=" + s.view.loading + " title=" + s.view.navigationTitle)
        println("DBG screen=" + kit.screen())
    }
}
