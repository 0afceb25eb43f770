package app.map

import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** Map pages: a tab per map from the More menu; a failed load offers a retry. */
class MapScreenTest : AppTest() {

    @Test
    fun theMapsShowAsTabsAndAFailedLoadIsRetried() {
        val maps = backend.store.data.remove("map")!!
        startAsMember()
        kit.tap("More")
        kit.scroll("Map")
        kit.tap("Map")
        assertTrue(current is MapScreen)
        shows("Something went wrong", "The data could not be loaded.")
        backend.store.data["map"] = maps
        kit.tap("Retry")
        shows("Campus", "City centre")
    }
}
