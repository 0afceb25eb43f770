package app.ixvario.list

import app.ixvario.detail.ItemDetailScreen
import ixvario.screen.IxvarioScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** The group directory's home grid, its tree lists and a tile that opens its single item. */
class IxvarioListPresenterTest : AppTest() {
    @Test
    fun theDirectoryOpensTheTreeListsAndASingleItem() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Groups")
        kit.tap("Groups")
        assertTrue(current is IxvarioScreen)
        kit.tap("Committees")
        assertTrue(current is IxvarioListPresenter)
        shows("Activities committee", "Board")
        kit.tap("2024-2025")
        shows("Finance committee", "Media committee")
        kit.back()
        kit.back()
        // the tile, above the Dashboard tab
        kit.tap("Board")
        assertTrue(current is ItemDetailScreen)
        shows("Jan de Vries")
    }
}
