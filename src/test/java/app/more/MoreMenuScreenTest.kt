/*
 * Taps through the More menu as a member and checks that each item type puts its screen class on a
 * stack. This includes the items nested under Association, the Website link sent out as an intent,
 * and the Job market splash. The computed properties read the navigator on each access. The helper
 * opens backs out to the menu after every item, so each tap starts from the same menu.
 */
package app.more

import app.anonymousmessages.AnonymousMessagesScreen
import app.belrarex.dashboard.BelraRexDashboardScreen
import app.bottomnav.BottomBarFragment
import app.bulletin2.BulletinScreen
import app.career.CareerListScreen
import app.deals.DealsScreen
import app.forms.FormScreen
import app.forms3.ProfileScreen
import app.map.MapScreen
import app.normezo.onboarding.NormezoOnboardingScreen
import app.pdf.PdfViewerScreen
import app.photoalbums.PhotoAlbumsScreen
import app.roomreservation.RoomReservationScreen
import app.screens.Screen
import app.shop.ShopScreen
import braroren.ReservationScreen
import calendar.list.CalendarListScreen
import dating.tabs.DatingTabsScreen
import documents.DocumentsScreen
import ixvario.screen.IxvarioScreen
import news.NewsScreen
import normezo.suspensions.list.SuspensionsListScreen
import nl.fentevex.base.screens.priviria.splash.PriviRiaSplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The More menu: each item type opens its screen; a text item shows its page. */
class MoreMenuScreenTest : AppTest() {
    /**
     * Assumes the last screen on the outer stack is the BottomBarFragment; the cast throws if any
     * other screen sits above the tabs.
     */
    private val tabs get() = activity.navigator.screenStack2.last() as BottomBarFragment
    /**
     * Joins the outer stack with the selected tab's stack, so a screen pushed over the tabs or
     * inside a tab both pass the type check.
     */
    private val shown: List<Screen> get() = activity.navigator.screenStack2 + tabs.selectedItem!!.screenStack2
    private val visible get() = activity.navigator.getTopScreen().let { if (it is BottomBarFragment) it.selectedItem!!.getTopScreen() else it }

    /** Taps [title] in the menu, checks that a [type] opened, then goes back to the menu. */
    private fun opens(title: String, type: Class<*>) {
        val menu = tabs.selectedItem!!.getTopScreen()
        kit.scroll(title)
        kit.tap(title)
        // On failure, the message lists the class names currently stacked, to show what opened
        // instead.
        assertTrue("$title opened ${shown.map { it.javaClass.simpleName }}", shown.any(type::isInstance))
        // Backs out at most four times and stops as soon as the menu is visible again; an item
        // that nests deeper fails the next assertion.
        repeat(4) { if (visible !== menu) kit.back() }
        assertTrue("$title: not back at the menu", visible === menu)
    }

    @Test
    fun eachItemTypeOpensItsScreen() {
        startAsMember()
        kit.tap("More")
        listOf(
            "News" to NewsScreen::class.java, "Bulletin board" to BulletinScreen::class.java,
            "Marketplace" to BulletinScreen::class.java, "Photo albums" to PhotoAlbumsScreen::class.java,
            "Calendar" to CalendarListScreen::class.java, "Documents" to DocumentsScreen::class.java,
            "My profile" to ProfileScreen::class.java, "Groups" to IxvarioScreen::class.java,
            "Careers" to CareerListScreen::class.java, "Deals" to DealsScreen::class.java,
            "Room reservation" to RoomReservationScreen::class.java, "Restaurant" to ReservationScreen::class.java,
            "Statutes" to PdfViewerScreen::class.java, "Feedback" to FormScreen::class.java,
            "Map" to MapScreen::class.java, "Shop" to ShopScreen::class.java, "Merchandise" to ShopScreen::class.java,
            "Dating" to DatingTabsScreen::class.java, "Intro week" to BelraRexDashboardScreen::class.java,
        ).forEach { (title, type) -> opens(title, type) }
        // a list item opens its children in a menu of its own
        kit.scroll("Association")
        kit.tap("Association")
        shows("Board", "House rules")
        listOf(
            "About us" to MoreScreen::class.java, "Anonymous message" to AnonymousMessagesScreen::class.java,
            "Suspensions" to SuspensionsListScreen::class.java, "Freshmen and houses" to NormezoOnboardingScreen::class.java,
        ).forEach { (title, type) -> opens(title, type) }
        kit.scroll("Website")
        kit.tap("Website")
        // Website leaves the app, so the check reads the data URI of the last recorded intent
        // rather than a screen.
        assertEquals("https://www.example.org/", kit.intents().last().data.toString())
        // the job market takes the splash's place over the tabs once its status is known
        kit.scroll("Job market")
        kit.tap("Job market")
        // Only checks that no PriviRiaSplashScreen remains on the outer stack, not what replaced
        // it.
        assertTrue(activity.navigator.screenStack2.none { it is PriviRiaSplashScreen })
    }

    @Test
    fun aTextItemShowsItsPageAndOneOpenedByIdIsLoaded() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Association")
        kit.tap("Association")
        kit.scroll("About us")
        kit.tap("About us")
        shows("About us", "We are a student association founded in 1900.")
        // Opening by id loads the page from the backend: id 102 gives House rules, while 999 gives
        // the load error with Retry.
        open(MoreScreen("102"))
        shows("House rules", "Be kind to each other.")
        open(MoreScreen("999"))
        shows("Could not load", "Retry")
    }
}
