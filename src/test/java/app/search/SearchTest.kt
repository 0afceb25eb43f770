/*
 * Opens search from the profile tab's third shown icon and types through the private search
 * helper. The helper replaces the whole field text and then settles, so each query's results are
 * on screen before the next assertion.
 */
package app.search

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import news.NewsDetailScreen
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import testkit.AppTest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale

/** Search across the app, from the profile's search button: people and items of every kind; a result opens its page. */
class SearchTest : AppTest() {

    @Test
    fun aSearchFindsNewsAndCalendarItemsAndOpensTheNews() {
        startAsMember()
        kit.tap("Profile")
        kit.tapShownIcon(2)
        assertTrue(current is SearchFragment)
        rule.onNode(hasSetTextAction()).assertIsFocused() // the field opens focused
        // A single character finds nothing, and the gala results only appear with the longer
        // query.
        search("g")
        assertTrue(!kit.screen().contains("Gala night"))
        search("gala")
        shows("Gala night tickets", "Gala night")
        search("sara")
        shows("Sara Visser")
        search("gala")
        kit.tap("Gala night tickets")
        assertTrue(current is NewsDetailScreen)
        shows("Tickets for the gala night are on sale at the bar.")
    }

    @Test
    fun aCalendarResultWithoutADateShowsToday() {
        // The calendar item is added before start and has no date field, so its row is expected to
        // show today's date.
        backend.store.collection("calendar")!!.add(JSONObject().put("id", "9").put("title", "Book swap").put("type", "standard"))
        startAsMember()
        kit.tap("Profile")
        kit.tapShownIcon(2)
        search("book swap")
        // Today is taken in UTC and formatted as the day followed by the short month name in the
        // default locale, for example 5 Dec.
        val today = Instant.now().atOffset(ZoneOffset.UTC)
        val row = kit.screen().lines().first { it.contains("Book swap") }
        assertTrue("not today's date: $row", row.contains("${today.dayOfMonth} ${today.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())}"))
    }

    /** The search field has no label of its own. */
    private fun search(query: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
        kit.settle()
    }
}
