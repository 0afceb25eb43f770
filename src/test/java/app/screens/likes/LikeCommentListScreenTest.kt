package app.screens.likes

import app.member.UserProfileScreen
import news.NewsItem
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The likes list: who liked a news item; a tap opens the member's profile. */
class LikeCommentListScreenTest : AppTest() {
    @Test
    fun theLikersAreListedAndOpenTheirProfiles() {
        startAsMember()
        // as the news detail does with the item it shows
        open(LikeCommentListScreen(NewsItem(backend.store.find("news", "3")!!), false))
        shows("Likes", "Jan de Vries", "Sara Visser")
        kit.tap("Sara Visser")
        assertTrue(activity.navigator.getTopScreen() is UserProfileScreen)
    }
}
