package survey

import app.bottomnav.BottomBarFragment
import app.core.UserRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The survey: a pending survey opens at the start, one question a page, a required one holds the next step, then it is sent. */
class SurveyScreenTest : AppTest() {
    @Test
    fun thePendingSurveyIsAnsweredAndSent() {
        signIn("sara@example.org", "member123", UserRole.Member)
        start()
        assertTrue(current is SurveyScreen)
        shows("Question 1 of 2", "What did you like most?", "Next (disabled)")
        kit.type("Type your answer", "The gala night")
        kit.tap("Next")
        shows("Question 2 of 2", "Will you join again next year?")
        kit.tap("Yes")
        kit.tap("Submit")
        val answers = backend.store.collection("forms/1/submit")!!.single()
        assertEquals("The gala night", answers.getString("opinion"))
        assertEquals("yes", answers.getString("again"))
        shows("Survey sent")
        kit.tapLast("Done")
        assertTrue(activity.navigator.getTopScreen() is BottomBarFragment)
    }
}
