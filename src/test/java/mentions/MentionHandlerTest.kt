/*
 * Unit-tests the mention handler on bare text field values, with no UI. An @ starts a query that
 * is reported to queryCallback. Inserting an item replaces that query with the item's label and a
 * space. Later edits shift recorded mention ranges or drop them.
 */
package mentions

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MentionHandlerTest {
    private val handler = MentionHandler(mutableStateOf(TextFieldValue("")))
    private val queries = mutableListOf<String>()
    private val jan = object : MentionItem() { override fun label() = "Jan de Vries" }

    /**
     * Collapses the selection at the end of the text, as typing leaves it.
     */
    private fun typeText(text: String) = handler.updateTextFieldValue(newTextFieldValue = TextFieldValue(text, TextRange(text.length)))

    @Test
    fun anAtStartsAQueryAndAChosenMemberReplacesIt() {
        handler.queryCallback = { queries += it }
        typeText("hi @")
        typeText("hi @ja")
        assertTrue(handler.isMentionActive)
        assertEquals(listOf("", "ja"), queries)
        handler.insertMention(jan)
        assertEquals("hi @Jan de Vries ", handler.currentTextFieldValue.text)
        assertEquals(17, handler.currentTextFieldValue.selection.start)
        // The range is inclusive: it runs from the @ at index 3 to the final s at 15, and the
        // caret at 17 sits past the added space.
        assertEquals(3..15, handler.mentions.single().selection)
        assertFalse(handler.isMentionActive)
    }

    @Test
    fun textBeforeAMentionMovesItAndAnEditInsideDropsIt() {
        typeText("@ja")
        handler.insertMention(jan)
        typeText("Hi @Jan de Vries ")
        // Three characters typed in front of the mention shift it from 0..12 to 3..15.
        assertEquals(3..15, handler.mentions.single().selection)
        // Deleting "de " inside the range drops the mention instead of shifting it.
        typeText("Hi @Jan Vries ")
        assertTrue(handler.mentions.isEmpty())
    }

    @Test
    fun anAtTooFarBackIsNoQuery() {
        // The @ is 20 characters before the caret, which is too far back to start a query.
        typeText("@" + "x".repeat(20))
        assertFalse(handler.isMentionActive)
    }
}
