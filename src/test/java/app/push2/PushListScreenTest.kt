/*
 * Inserts a push into the backend store while the list is open, then posts PushCreatedEvent on
 * EventBus2 so the list fetches again; kit.settle lets that reload finish before the new row is
 * checked.
 */
package app.push2

import app.core.EventBus2
import news.NewsDetailScreen
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import pushcreate.PushCreatedEvent
import testkit.AppTest

/** The sent pushes: listed newest first, reloaded when a push is created, a tap opens its screens. */
class PushListScreenTest : AppTest() {
    @Test
    fun theListReloadsOnANewPushAndOpensAPushsScreens() {
        startAsMember()
        open(PushListScreen())
        shows("Sent pushes", "General assembly", "Bar closed")
        // Index 0 puts the new push where the newest one is served.
        backend.store.collection("push")!!.add(0, JSONObject().put("id", 3).put("date", 1765800000).put("title", "Lustrum gala")
            .put("message", "Tickets on sale now.").put("data", JSONObject().put("type", "general")))
        EventBus2.post(PushCreatedEvent())
        kit.settle()
        shows("Lustrum gala", "Tickets on sale now.")
        kit.tap("General assembly")
        assertTrue(activity.navigator.getTopScreen() is NewsDetailScreen)
    }
}
