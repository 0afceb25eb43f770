/*
 * Feeds push payloads through kit.push and checks what it returns: the shown notification text, or
 * null when nothing is shown. It also checks the screen stack after the tap and the unread count
 * stored in default preferences. The stack getter reverses screenStack2 so that the top screen
 * comes last.
 */
package nl.fentevex.base.notifications

import app.compose.extensions.getNotificationsUnreadCount
import app.dorraro.VacancyChatScreen
import app.notifications.screens.NotificationsScreen
import app.util.defaultPreferences
import news.NewsDetailScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** Receiving a push: the notification, its tap, the unread count and what is not shown. */
class ZMFirebaseMessagingServiceTest : AppTest() {
    private val stack get() = activity.navigator.screenStack2.reversed()

    @Test
    fun aPushIsShownAndItsTapOpensTheNotificationsWithItsScreen() {
        startAsMember()
        val shown = kit.push(mapOf("type" to "news", "itemId" to "1", "title" to "New article", "message" to "Read it", "unreadNumber" to "3"))
        // kit.push returns the shown text as title and message joined by a colon. Its tap ends on
        // the news detail, with the notifications list just beneath it.
        assertEquals("New article: Read it", shown)
        assertTrue(stack.last() is NewsDetailScreen)
        assertTrue(stack[stack.size - 2] is NotificationsScreen)
    }

    @Test
    fun anEmptyMessageOrTheOpenChatIsNotShownButTheCountIsStored() {
        startAsMember()
        // Without a message nothing is shown, yet unreadNumber 4 is still saved.
        assertNull(kit.push(mapOf("type" to "news", "itemId" to "1", "title" to "Silent", "unreadNumber" to "4")))
        assertEquals(4, app.defaultPreferences.getNotificationsUnreadCount())
        // the chat with id 7 is open
        val openChat = VacancyChatScreen::class.java.getDeclaredField("currentChatId").apply { isAccessible = true }
        openChat.set(null, "7")
        val chat = mapOf("type" to "priviRiaVacancyChatMessageReceived", "title" to "Chat", "message" to "Hi", "vacancyId" to "1", "unreadNumber" to "5")
        assertNull(kit.push(chat + ("chatId" to "7")))
        assertEquals(5, app.defaultPreferences.getNotificationsUnreadCount())
        openChat.set(null, null)
        assertEquals("Chat: Hi", kit.push(chat + ("chatId" to "7")))
    }
}
