/*
 * Tests FilterController and SearchQueryState under Robolectric without any screen: the filter's
 * request arguments and the query's delayed sending on the main looper. Time only moves through
 * idleFor, so every wait is virtual, and the search counts depend on the exact millisecond steps.
 */
package app.ui.compose

import android.os.Looper
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FilterAndSearchRulesTest {
    @Test
    fun theFilterArgumentListsTheChosenIds() {
        // applyFilter is stubbed because only buildRequestArgs is read, and with no available
        // items it builds no arguments.
        val filter = object : FilterController({}) { override fun applyFilter() = Unit }
        assertEquals(emptyList<Pair<String, String>>(), filter.buildRequestArgs())
        // Once the items are available, both are chosen and joined with a comma into a single
        // filter argument.
        filter.setAvailableItems(listOf("3", "7").map { object : IdTitleItem { override val id = it; override val title = "Option $it" } })
        assertEquals(listOf("filter" to "3,7"), filter.buildRequestArgs())
    }

    @Test
    fun aQueryIsSentAfterTheDebounceAndOnlyFromTwoCharacters() {
        var searches = 0
        val refreshing = mutableListOf<Boolean>()
        val state = SearchQueryState(onSearchQueryChanged = { searches++ }, onIsRefreshingChanged = { refreshing += it })
        val owner = object : LifecycleOwner { override val lifecycle = LifecycleRegistry(this) }
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        state.observeQuery(owner)
        val looper = shadowOf(Looper.getMainLooper())

        state.queryState.value = TextFieldValue("a")
        looper.idleFor(Duration.ofMillis(500))
        // One character never starts a search: the only refreshing report is false, and no q
        // parameter is built.
        assertEquals(listOf(false), refreshing)
        assertEquals(emptyList<Pair<String, String>>(), state.buildQueryParameter("q"))

        state.queryState.value = TextFieldValue("ab")
        looper.idleFor(Duration.ofMillis(300))
        assertEquals(1, searches)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(2, searches)
        assertEquals(listOf("q" to "ab"), state.buildQueryParameter("q"))
    }
}
