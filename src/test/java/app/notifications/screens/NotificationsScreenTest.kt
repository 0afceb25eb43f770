/*
 * Checks the notifications list and the push mapper. The list test seeds an unread count of 5 and
 * expects opening the list to reset it to 0. It then pages to a later item and opens it. The
 * mapper tests build a FirebaseMessage from string pairs and compare the classes that screensFor
 * returns, in list order, including types that give no screens. A BelraRex user's pushes follow
 * their own mapping.
 */
package app.notifications.screens

import app.alerts.NotificationScreenModel
import app.belrarex.EventDetailScreen
import app.belrarex.dashboard.BelraRexDashboardScreen
import app.bulletin2.BulletinItemDetail
import app.calendar.detail.CalendarDetailScreen
import app.cards.CardListScreen
import app.compose.extensions.getNotificationsUnreadCount
import app.compose.extensions.setNotificationsUnreadCount
import app.core.UserRole
import app.dating2.DatingProfileScreen
import app.ixvario.detail.ItemDetailScreen
import app.member.UserProfileScreen
import app.notifications.NotificationScreen
import app.splitbill.group.SplitBillGroupDetailScreen
import app.util.defaultPreferences
import braroren.ReservationScreen
import calendar.list.CalendarListScreen
import comments.CommentsScreen
import fentevex.manager.ManagerScreen
import news.NewsDetailScreen
import nl.fentevex.base.notifications.FirebaseMessage
import nl.fentevex.base.screens.priviria.splash.PriviRiaSplashScreen
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import splitbill.SplitBillScreen
import splitbill.invitation.SplitBillInvitationScreen
import testkit.AppTest
import app.ixvario.changerequests.IxvarioScreen as ChangeRequestsScreen
import braroren.detail.EventDetailScreen as ReservationDetailScreen

/** Notifications and the push mapper. */
class NotificationsScreenTest : AppTest() {
    /**
     * Builds a JSON object from the pairs, so a repeated key keeps only its last value, then
     * parses it as a FirebaseMessage.
     */
    private fun message(vararg data: Pair<String, String>) = FirebaseMessage.fromJson(JSONObject(data.toMap()))

    /**
     * Reduces each result to its class, so the lists compare by type; NotificationScreenModel
     * appears among the results.
     */
    private fun screens(mapper: (FirebaseMessage) -> List<Any>, vararg data: Pair<String, String>) = mapper(message(*data)).map { it.javaClass }

    @Test
    fun theListPagesOnResetsTheUnreadCountAndOpensAnItemsScreens() {
        startAsMember()
        app.defaultPreferences.setNotificationsUnreadCount(5)
        open(NotificationsScreen())
        shows("Notifications", "New article", "Read the announcement of the general assembly.")
        assertEquals(0, app.defaultPreferences.getNotificationsUnreadCount())
        // the 25th item comes with the second page of 20
        repeat(2) { kit.scroll("Lecture reminder") }
        shows("The lecture on tax law starts in one hour.")
        kit.tap("Lecture reminder")
        // The exact class is compared, not an instance check, so a subclass of
        // CalendarDetailScreen would fail.
        assertEquals(CalendarDetailScreen::class.java, activity.navigator.getTopScreen()!!.javaClass)
    }

    @Test
    fun eachPushTypeMapsToItsScreens() {
        startAsMember()
        // Wrapped as a lambda so the same helper can also take NotificationScreen.screensFor in
        // the intro-week test.
        val map: (FirebaseMessage) -> List<Any> = { NotificationsScreen.screensFor(it) }
        val id = "itemId" to "1"
        assertEquals(listOf(NewsDetailScreen::class.java), screens(map, "type" to "news", id))
        // A news push without itemId maps to nothing.
        assertEquals(emptyList<Class<*>>(), screens(map, "type" to "news"))
        assertEquals(listOf(BulletinItemDetail::class.java), screens(map, "type" to "postLiked", "itemType" to "bulletin2", id))
        // postLiked depends on itemType: bulletin2 opens the bulletin detail, while photo gives an
        // empty list.
        assertEquals(emptyList<Class<*>>(), screens(map, "type" to "postLiked", "itemType" to "photo", id))
        // postCommented gives the item's detail followed by its comments, whereas a commentMention
        // on a photo gives the comments alone.
        assertEquals(listOf(NewsDetailScreen::class.java, CommentsScreen::class.java), screens(map, "type" to "postCommented", "itemType" to "news", id))
        assertEquals(listOf(CommentsScreen::class.java), screens(map, "type" to "commentMention", "itemType" to "photo", id))
        // Both types name the person in senderId; a birthday uses userId instead.
        for (type in listOf("chugReceived", "congratulationReceived")) {
            assertEquals(listOf(UserProfileScreen::class.java), screens(map, "type" to type, "senderId" to "2"))
        }
        assertEquals(listOf(UserProfileScreen::class.java), screens(map, "type" to "userBirthday", "userId" to "2"))
        assertEquals(listOf(CardListScreen::class.java), screens(map, "type" to "creoCardRegistrationRequest"))
        // The plain change request needs no itemId and gives ManagerScreen then the change-request
        // screen; the group-admin variant uses itemType and itemId and gives the item detail.
        assertEquals(listOf(ManagerScreen::class.java, ChangeRequestsScreen::class.java), screens(map, "type" to "ixvarioItemUserChangeRequested"))
        assertEquals(listOf(ItemDetailScreen::class.java), screens(map, "type" to "ixvarioItemUserChangeRequestedForGroupAdmin", "itemType" to "Committee", id))
        assertEquals(emptyList<Class<*>>(), screens(map, "type" to "ixvarioItemMemberAdded", "itemType" to "club", id))
        assertEquals(listOf(DatingProfileScreen::class.java), screens(map, "type" to "datingNewMatch"))
        // These types give a list screen followed by its detail; a closed split-bill group gives
        // the list alone.
        assertEquals(listOf(CalendarListScreen::class.java, CalendarDetailScreen::class.java), screens(map, "type" to "calendarInvite", id))
        assertEquals(listOf(ReservationScreen::class.java, ReservationDetailScreen::class.java), screens(map, "type" to "braroRenReminder", id))
        assertEquals(listOf(BelraRexDashboardScreen::class.java), screens(map, "type" to "belraRexEventRegistrationAccepted", id))
        assertEquals(listOf(NotificationScreenModel::class.java), screens(map, "type" to "normezoNewEventRegistration", id))
        assertEquals(listOf(SplitBillScreen::class.java, SplitBillInvitationScreen::class.java), screens(map, "type" to "splitBillGroupInvitationReceived", id))
        assertEquals(listOf(SplitBillScreen::class.java, SplitBillGroupDetailScreen::class.java), screens(map, "type" to "splitBillGroupUpdated", id))
        assertEquals(listOf(SplitBillScreen::class.java), screens(map, "type" to "splitBillGroupClosed", id))
        assertEquals(listOf(PriviRiaSplashScreen::class.java), screens(map, "type" to "priviRiaApplicantChatMessageReceived", "chatId" to "3"))
        // A general push has no target screen.
        assertEquals(emptyList<Class<*>>(), screens(map, "type" to "general"))
    }

    @Test
    fun anIntroWeekUsersPushesGoThroughTheirOwnMapper() {
        // The BelraRexUser role is set before start, so screensFor applies that role's mapping.
        signIn("tom@example.org", "intro123", UserRole.BelraRexUser)
        start()
        val map: (FirebaseMessage) -> List<Any> = { NotificationsScreen.screensFor(it) }
        assertEquals(listOf(EventDetailScreen::class.java), screens(map, "type" to "belraRexNewEventRegistration", "itemId" to "3"))
        assertEquals(emptyList<Class<*>>(), screens(map, "type" to "belraRexEventRegistrationRejected"))
        // NotificationScreen.screensFor still maps news for this user, while chugReceived, which
        // maps for a member, gives nothing here.
        assertEquals(listOf(NewsDetailScreen::class.java), screens({ NotificationScreen.screensFor(it) }, "type" to "news", "itemId" to "1"))
        assertEquals(emptyList<Class<*>>(), screens(map, "type" to "chugReceived", "senderId" to "2"))
    }
}
