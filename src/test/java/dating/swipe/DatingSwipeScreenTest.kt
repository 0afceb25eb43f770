package dating.swipe

import app.drasalix.DatingSwipeMatchFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The dating tabs and swiping: a like back makes a match, a reject with nobody left shows the end. */
class DatingSwipeScreenTest : AppTest() {
    private fun openSwipe() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Dating")
        kit.tap("Dating")
        shows("Sara, 23", "Loves hiking and board games.")
    }

    @Test
    fun aLikeBackMakesAMatchThatOpensTheMatches() {
        openSwipe()
        kit.tapShownIcon(-1)
        assertTrue(current is DatingSwipeMatchFragment)
        assertTrue(backend.store.collection("dating/matches")!!.any { it.getJSONArray("_users").toString() == "[\"1\",\"2\"]" })
        kit.tap("Go to matches")
        shows("Matches", "Sara Matched on")
    }

    @Test
    fun aRejectOfTheLastProfileShowsThatAllWereSeen() {
        openSwipe()
        kit.tapShownIcon(-2)
        shows("You have seen all profiles.")
    }
}
