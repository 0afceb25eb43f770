/*
 * Signs in as a member and walks from the More menu through Groups, Committees and 2024-2025 to
 * the Finance committee's detail, then narrows its year filter to 2018.
 */
package app.ixvario.detail

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** A group's detail with its members, filtered by year. */
class ItemDetailScreenTest : AppTest() {
    @Test
    fun theItemShowsItsMembersAndFiltersThemByYear() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Groups")
        kit.tap("Groups")
        kit.tap("Committees")
        kit.tap("2024-2025")
        kit.tap("Finance committee")
        assertTrue(current is ItemDetailScreen)
        shows("Finance committee", "Jan de Vries", "Anna Bakker")
        kit.tap("All")
        kit.tap("2018")
        kit.tap("Apply")
        shows("2018 to 2020", "Anna Bakker")
        // Only Anna Bakker is listed for 2018 to 2020, so Jan de Vries must disappear once the
        // filter is applied.
        assertFalse(kit.screen().contains("Jan de Vries"))
    }
}
