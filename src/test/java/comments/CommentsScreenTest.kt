package comments

import news.NewsItem
import org.junit.Assert.assertEquals
import org.junit.Test
import testkit.AppTest

/** The comments: listed newest first, one deleted, one sent with a mention of a member. */
class CommentsScreenTest : AppTest() {
    @Test
    fun commentsAreListedDeletedAndSentWithAMention() {
        startAsMember()
        open(CommentsScreen(NewsItem(backend.store.find("news", "1")!!), true))
        shows("Thanks for organising!", "See you there, @Jan de Vries")
        // the delete icon of the newest comment, then the dialog's confirm
        kit.tapShownIcon(3)
        kit.tapLast("Delete")
        assertEquals(listOf("1"), backend.store.collection("news/1/comments")!!.map { it.getString("id") })
        kit.type("Comment", "Count me in @Sa")
        kit.tapLast("Sara Visser")
        shows("Comment: [Count me in @Sara Visser ]")
        kit.tapShownIcon(-1)
        val sent = backend.store.collection("news/1/comments")!!.last().getString("comment")
        assertEquals("""[{"type":"text","text":"Count me in "},{"type":"mention","userId":"2","text":"@Sara Visser"},{"type":"text","text":" "}]""", sent)
        shows("Count me in @Sara Visser", "See you there", "Comment: []")
        // the next comment: the sent comment's mention went with its text
        kit.type("Comment", "Who brings the banner?")
        kit.tapShownIcon(-1)
        assertEquals("""[{"type":"text","text":"Who brings the banner?"}]""", backend.store.collection("news/1/comments")!!.last().getString("comment"))
    }
}
