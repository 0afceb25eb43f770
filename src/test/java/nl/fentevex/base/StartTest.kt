/*
 * Covers app start through the shared harness: splash and intro, the login choice, a member login
 * with a wrong and then a right password, tab behaviour, a session lost on the server, a deep link
 * held until login, and a pending survey. The top getter reads the navigator's top screen on each
 * use, so every assertion sees the state after the last tap.
 */
package nl.fentevex.base

import android.content.Intent
import android.net.Uri
import app.bottomnav.BottomBarFragment
import app.cards.CardListScreen
import app.core.UserRole
import app.intro.IntroScreen
import app.login.LoginSelectionScreen
import app.session.UserSession
import nl.fentevex.base.screens.login.LoginScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import survey.SurveyScreen
import testkit.AppTest

/** The start: splash, routing, login, session, main tabs and deep links. */
class StartTest : AppTest() {
    private val top get() = activity.navigator.getTopScreen()

    @Test
    fun splashRegistersTheDeviceThenShowsTheIntroAndTheLoginChoice() {
        // Passing skipIntro = false lets the intro show, and the splash registers the device as
        // one appusers record.
        start(skipIntro = false)
        assertTrue(top is IntroScreen)
        assertEquals("en", java.util.Locale.getDefault().language) // dates in the language of the texts
        assertEquals(1, backend.store.collection("appusers")!!.size)
        kit.tap("Skip")
        kit.tap("Finish")
        assertTrue(top is LoginSelectionScreen)
        shows("Member login", "Alumnus login")
    }

    @Test
    fun memberLogsInAndGetsTheMainTabs() {
        start()
        kit.tap("Member login")
        assertTrue(top is LoginScreen)
        kit.type("Username", "jan@example.org")
        kit.type("Password", "wrong")
        kit.tap("I accept the Privacy statement")
        kit.scroll("Login")
        kit.tap("Login")
        // The wrong password leaves the session logged out; tapping OK clears the refusal so the
        // retry reuses the username already typed.
        assertFalse(UserSession.isLoggedIn())
        kit.tap("OK")
        kit.type("Password", "member123")
        kit.tap("Login")
        assertTrue(UserSession.isLoggedInAs(UserRole.Member))
        assertTrue(top is BottomBarFragment)
        shows("Dashboard", "Profile", "More")
    }

    @Test
    fun aTabTappedAgainGoesBackToItsRoot() {
        startAsMember()
        val tabs = top as BottomBarFragment
        kit.tap("More")
        // Holds the More tab's root screen by identity, so the later === check proves the same
        // instance comes back after the second tap.
        val moreRoot = tabs.selectedItem!!.getTopScreen()
        kit.tap("News")
        assertTrue(tabs.selectedItem!!.getTopScreen() !== moreRoot)
        kit.tap("More")
        assertTrue(tabs.selectedItem!!.getTopScreen() === moreRoot)
    }

    @Test
    fun anUnauthorizedAnswerLogsOutAndRestartsAtTheSplash() {
        startAsMember()
        // Clearing the backend's sessions makes the request behind Profile come back unauthorized.
        backend.sessions.clear()
        kit.tap("Profile")
        assertFalse(UserSession.isLoggedIn())
        assertTrue(top is LoginSelectionScreen)
    }

    @Test
    fun theTopUpReturnLinkWaitsForTheLoginThenOpensTheCardsOnTheProfileTab() {
        // The link arrives in the start intent and again through kit.link; with nobody logged in
        // it waits behind the login choice.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("vindicat://top-up-payment/1")))
        kit.link("vindicat://top-up-payment/1")
        assertTrue(top is LoginSelectionScreen)
        kit.tap("Member login")
        kit.type("Username", "jan@example.org")
        kit.type("Password", "member123")
        kit.tap("I accept the Privacy statement")
        kit.scroll("Login")
        kit.tap("Login")
        assertTrue(top is CardListScreen)
        // screenStack2 lists the top screen first, so its last entry is the root: the cards sit
        // above the tabs rather than replacing them.
        assertTrue(activity.navigator.screenStack2.last() is BottomBarFragment)
        shows("Card 6001000101")
    }

    @Test
    fun aPendingSurveyOpensInsteadOfTheTabs() {
        // This account has a survey pending in the stub data, so start routes to the survey
        // instead of the tabs.
        signIn("sara@example.org", "member123", UserRole.Member)
        start()
        assertTrue(top is SurveyScreen)
    }
}
