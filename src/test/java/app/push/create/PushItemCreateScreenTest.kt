/*
 * Creates pushes through the UI, starting from the push list's last shown icon, and checks what
 * lands in the backend store's push collection. The second test only exercises the message field's
 * length limit and never sends anything.
 */
package app.push.create

import app.push2.PushListScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testkit.AppTest

/** Creating a push: title, cascading target filters, message, confirmed; the server sends it. */
class PushItemCreateScreenTest : AppTest() {
    @Test
    fun aPushIsSentToACommitteeAfterConfirming() {
        startAsMember()
        open(PushListScreen())
        kit.tapShownIcon(-1)
        kit.type("Title", "Bar meeting")
        kit.tap("Choose")
        kit.tap("A committee")
        kit.tap("Submit")
        // the chosen option has sub-options: a second level asks for the committee
        shows("Committee", "Choose", "Send (disabled)")
        kit.tap("Choose")
        kit.tap("Bar committee")
        kit.tap("Submit")
        kit.type("Message", "Meeting at eight tonight.")
        kit.tap("Send")
        // The first Send opens a confirmation, and the last Send on screen is its confirm button,
        // which posts the push.
        kit.tapLast("Send")
        val push = backend.store.collection("push")!!.first()
        // _target and _targetId record the chosen filter option and its second-level choice, here
        // committee 2.
        assertEquals(listOf("Bar meeting", "Meeting at eight tonight.", "committee", "2"),
            listOf("title", "message", "_target", "_targetId").map { push.getString(it) })
        assertTrue(current is PushListScreen)
        shows("Bar meeting", "Meeting at eight tonight.")
    }

    @Test
    fun aMessageLongerThan150CharactersIsNotTaken() {
        startAsMember()
        open(PushListScreen())
        kit.tapShownIcon(-1)
        val longest = "a".repeat(150)
        kit.type("Message", longest)
        // A 151-character input is not taken, so the field keeps the earlier 150 characters.
        kit.type("Message", longest + "b")
        shows("Message *: [$longest]")
    }
}
