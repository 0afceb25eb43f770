/*
 * Exercises the news feed against the stub backend. A like is checked in the stored record's
 * _likes array for user 1. The story is then opened and deleted, and the list must no longer hold
 * it. A second test puts an image with an empty alt into the story HTML and checks that the list
 * and the detail still show its text.
 */
package news

import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The news: the list, a like, the detail and its delete. */
class NewsScreenTest : AppTest() {
    @Test
    fun newsIsListedLikedOpenedAndDeleted() {
        startAsMember()
        kit.tap("More")
        kit.tap("News")
        shows("General assembly", "14 December 2025")
        kit.scroll("Like")
        kit.tap("Like")
        val likes = backend.store.find("news", "1")!!.getJSONArray("_likes")
        // The message argument prints the whole array when no entry has user 1.
        assertTrue(likes.toString(), (0 until likes.length()).any { likes.getJSONObject(it).optInt("user") == 1 })
        kit.tap("General assembly")
        assertTrue(current is NewsDetailScreen)
        shows("The general assembly is tonight")
        kit.tapShownIcon(2) // the delete button, after back
        kit.tapLast("Delete")
        assertNull(backend.store.find("news", "1"))
        assertTrue(current is NewsScreen)
        shows("Gala night tickets")
    }

    @Test
    fun aStoryWithAnImageWithoutAltTextShows() {
        backend.store.find("news", "1")!!.put("text", "<p>The general assembly is tonight. <img src=\"a.png\" alt=\"\" width=\"10\" height=\"10\"></p>")
        startAsMember()
        kit.tap("More")
        kit.tap("News")
        shows("General assembly", "The general assembly is tonight")
        kit.tap("General assembly")
        assertTrue(current is NewsDetailScreen)
        shows("The general assembly is tonight")
    }
}
