package dating.matches

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import testkit.AppTest

/** The matches list and a match's detail, where the match is deleted. */
class DrasaLixListScreenTest : AppTest() {
    @Test
    fun aMatchOpensItsProfileAndIsDeleted() {
        startAsMember()
        kit.tap("More")
        kit.scroll("Dating")
        kit.tap("Dating")
        kit.tap("Matches")
        shows("Anna", "Tom")
        kit.tap("Anna")
        shows("Anna, 34", "Alumna, back in Utrecht.")
        kit.tapShownIcon(2) // the menu, after back
        kit.tap("Delete match")
        kit.tapLast("Delete match")
        assertNull(backend.store.find("dating/matches", "m1"))
        shows("Matches", "Tom")
        assertFalse(kit.screen().contains("Anna"))
    }
}
