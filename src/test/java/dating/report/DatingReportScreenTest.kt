/*
 * Reports a match's profile from the menu on the match detail and reads the single entry stored in
 * the backend store's dating/reports collection; single fails if no report or more than one was
 * stored.
 */
package dating.report

import org.junit.Assert.assertEquals
import org.junit.Test
import testkit.AppTest

/** A match's dating profile is reported with a reason. */
class DatingReportScreenTest : AppTest() {
    @Test
    fun aMatchIsReportedWithAReason() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Dating")
        kit.tap("Dating")
        kit.tap("Matches")
        kit.tap("Anna")
        kit.tapShownIcon(2) // the menu, after back
        kit.tap("Report Anna")
        // Send report stays disabled until a reason has been typed.
        shows("Report Anna", "Send report (disabled)")
        kit.type("Reason", "Her photos are not her own.")
        kit.tap("Send report")
        kit.tapLast("Report")
        val report = backend.store.collection("dating/reports")!!.single()
        // The report carries the profile's id, 23, not the match id.
        assertEquals("23", report.getString("profileId"))
        assertEquals("Her photos are not her own.", report.getString("reason"))
        shows("Thank you. We will look into it.")
    }
}
