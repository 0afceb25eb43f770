/*
 * Opens the suspensions list directly as a member, checks both entries, and opens one to check its
 * end date and reason.
 */
package normezo.suspensions.list

import org.junit.Test
import testkit.AppTest

/** The suspensions: the list and one suspension's page. */
class SuspensionsListScreenTest : AppTest() {
    @Test
    fun theListOpensASuspensionsPage() {
        startAsMember()
        open(SuspensionsListScreen())
        shows("Suspensions", "Suspension of P. de Boer", "Suspension of K. Smit")
        kit.tap("Suspension of K. Smit")
        shows("Until 15 April", "Suspended for two months by the board.")
    }
}
