package app.normezo.registration

import android.view.View
import android.view.ViewGroup
import app.normezo.event.NormezoEventDetailScreenView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import testkit.AppTest

/** The house admin sees an event's registrations and approves a pending one. */
@Config(qualifiers = "w360dp-h800dp")
class RegistrationRequestPresenterTest : AppTest() {
    private fun View.detail(): NormezoEventDetailScreenView? =
        this as? NormezoEventDetailScreenView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).detail() } }

    @Test
    fun theAdminApprovesAPendingRegistration() {
        startAsMember()
        openNormezo()
        kit.tap("Events")
        kit.tap("Welcome drinks")
        shows("Pending", "Lisa de Boer")
        // one page holds all three registrations: scrolled to the end, no further page is asked for
        kit.scroll("House")
        assertEquals(2, activity.window.decorView.detail()!!.registrationRequestsViewModel.pageNumber)
        kit.tap("Lisa de Boer")
        kit.tap("Approve")
        kit.tapLast("Approve")
        val regs = backend.store.find("normezo/events", "101")!!.getJSONArray("_registrations")
        assertEquals("accepted", (0 until regs.length()).map(regs::getJSONObject).first { it.getString("user") == "202" }.getString("status"))
    }
}
