/*
 * Tracks @-mentions in a Compose text field. Every edit goes through updateTextFieldValue, which
 * diffs the old and new text, drops mentions the edit overlaps and shifts later ones. It then
 * looks for an open @ query before the cursor and reports it through queryCallback. insertMention
 * swaps that query for the chosen label and records its range, and the visual transformation
 * styles the recorded ranges. pendingTextValue remembers the last handled value, so
 * HandleProgrammaticallyTextChange can catch writes made elsewhere.
 */
package mentions

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.input.getTextBeforeSelection
import androidx.compose.ui.text.style.TextDecoration
import kotlin.math.max
import kotlin.math.min

class MentionHandler(var textFieldValueState: MutableState<TextFieldValue>) {
    var isMentionActive by mutableStateOf(false)
    /**
     * This class only clears it, after an insertion.
     */
    val suggestionsState = mutableStateListOf<MentionItem>()
    val mentions = mutableListOf<MentionEntry>()
    /**
     * Last value passed to updateTextFieldValue, compared with the state to detect outside writes.
     */
    private var pendingTextValue: TextFieldValue? = null
    var currentTextFieldValue: TextFieldValue by textFieldValueState

    var queryCallback: (query: String) -> Unit = {}

    @Composable
    fun HandleProgrammaticallyTextChange() {
        // A text that differs from the last handled value was changed outside of updateTextFieldValue,
        // so it is handled here as a change from that value.
        val pendingText = pendingTextValue?.text
        // Read before any edit too, so that a text set from outside (the field emptied after a send)
        // brings this back, and the mentions of the old text go with it.
        val currentText = currentTextFieldValue.text
        if (pendingText != null && !pendingText.contentEquals(currentText)) {
            // This stores the current value as pending, so later recompositions see equal texts
            // and the change is handled once.
            updateTextFieldValue(pendingTextValue!!, currentTextFieldValue)
        }
    }

    fun updateTextFieldValue(
        oldTextFieldValue: TextFieldValue = currentTextFieldValue,
        newTextFieldValue: TextFieldValue,
        currentMentionEntry: MentionEntry? = null
    ) {
        pendingTextValue = newTextFieldValue

        val oldText = oldTextFieldValue.text
        val newText = newTextFieldValue.text
        if (!oldText.contentEquals(newText)) {
            val start = oldText.indexOfChange(newText)
            if(start >= 0) {
                val (oldChangeRange, newChangeRange) = computeChangeRange(
                    start,
                    oldText,
                    newText
                )
                // Mentions touched by the change are dropped, except the one being inserted
                mentions.removeIf {
                    // The old change range is half-open and the mention inclusive. When "hi @jo"
                    // becomes "hi @John ", the change is 6..6 and the new mention 3..7 overlaps it
                    // (6 <= 7, 6 > 3), so only the exclusion keeps it. An insertion exactly at a
                    // mention's first index does not overlap, so that mention is shifted instead.
                    it != currentMentionEntry && oldChangeRange.first <= it.selection.last && oldChangeRange.last > it.selection.first
                }
                for (mention in mentions) {
                    // Inserting "big " at 6 in "hello world" gives old 6..6 and new 6..10, so
                    // mentions starting at 6 or later move by +4.
                    if (newChangeRange.first <= mention.selection.first) {
                        val shift = newChangeRange.length - oldChangeRange.length
                        mention.selection = IntRange(
                            mention.selection.first + shift,
                            mention.selection.last + shift
                        )
                    }
                }
            }
        }

        currentTextFieldValue = newTextFieldValue
        // Only text before the cursor is searched, so the query is what lies between the last @
        // and the cursor.
        val textUpToCursor = getTextUpTo()
        val mentionQueryRange = findMentionQuery(textUpToCursor)
        if (mentionQueryRange != null) {
            val query = textUpToCursor.subSequence(
                mentionQueryRange.first + 1,
                textUpToCursor.length
            ).toString()
            isMentionActive = true
            queryCallback(query)
        } else {
            isMentionActive = false
        }
    }

    private fun computeChangeRange(
        start: Int,
        oldText: String,
        newText: String
    ): Pair<IntRange, IntRange> {
        val newLength = max(0, newText.length)
        val newStart = min(start, newLength)
        val oldLength = max(0, oldText.length)
        val oldStart = min(start, oldLength)

        // Find the first position from which the rest of the old text appears in the new text
        var matchIndex = -1
        var oldEnd = oldStart
        // Grows the old range until the rest of the old text ends the new text without reaching
        // before newStart. Deleting "de" from "abc def" gives start 4 and a match with suffix "f"
        // at oldEnd 6, so the result is old 4..6 and new 4..4.
        while (oldEnd <= oldLength) {
            val rest = oldText.substring(oldEnd, oldLength)
            matchIndex = if (newText.endsWith(rest) && newLength - rest.length >= newStart) newLength - rest.length else -1
            if (matchIndex >= 0) break
            oldEnd++
        }

        if (matchIndex >= 0) {
            return Pair(
                IntRange(oldStart, oldEnd), IntRange(newStart, max(0, matchIndex))
            )
        }
        return Pair(
            IntRange(oldStart, oldLength), IntRange(newStart, newLength)
        )
    }

    private fun findMentionQuery(textUpToCursor: AnnotatedString = getTextUpTo()): IntRange? {
        val atIndex = textUpToCursor.lastIndexOf('@')
        if (atIndex < 0) return null
        // A span of more than 20 characters from the @ to the cursor, the @ included, counts as no
        // query.
        if (textUpToCursor.length - atIndex > 20) return null
        // An @ that starts a recorded mention is finished text; otherwise the range runs from the
        // @ to the cursor, e.g. 3 until 6 in "hi @jo".
        mentions.firstOrNull { it.selection.first == atIndex } ?: return atIndex until textUpToCursor.length

        return null
    }

    private fun getTextUpTo(cursor: Int = Int.MAX_VALUE): AnnotatedString {
        return textFieldValueState.value.getTextBeforeSelection(cursor)
    }

    fun insertMention(mentionOption: MentionItem) {
        val mentionTrigger = "@"
        // There has to be an existing mention query
        val mentionQueryRange = findMentionQuery() ?: return

        // The recorded range covers only "@label", without the trailing space; the cursor goes
        // after the space at last + 2, e.g. 9 in "hi @John ".
        val mentionText = mentionTrigger + mentionOption.label()
        val updatedText =
            currentTextFieldValue.text.replaceRange(mentionQueryRange, mentionText + " ")
        val mentionEntry = MentionEntry(
            mentionOption,
            mentionQueryRange.first until mentionQueryRange.first + mentionText.length
        )

        // Add the new mention to the list
        mentions.add(mentionEntry)

        // Create a new TextFieldValue with the updated text and cursor position
        val updatedTextFieldValue = currentTextFieldValue.copy(
            text = updatedText,
            selection = TextRange(index = mentionEntry.selection.last + 2)
        )

        // The entry is passed so the overlap check keeps it; afterwards findMentionQuery sees its
        // @ taken, so isMentionActive turns false.
        updateTextFieldValue(
            newTextFieldValue = updatedTextFieldValue,
            currentMentionEntry = mentionEntry
        )
        suggestionsState.clear()
    }

    @Composable
    fun getMentionTransformation(): VisualTransformation {
        return object : VisualTransformation {
            private val highlightColor = MaterialTheme.colorScheme.primary

            override fun filter(text: AnnotatedString): TransformedText {
                // Only styles change and no characters move, so offsets map one to one.
                return TransformedText(highlightMentions(text), OffsetMapping.Identity)
            }

            fun highlightMentions(text: AnnotatedString): AnnotatedString = buildAnnotatedString {
                append(text)
                for (mention in mentions) {
                    // Clamping keeps stale ranges inside the text, and last + 1 makes the end
                    // exclusive: 3..7 on a 5-character text styles 3 until 5.
                    val mentionStart = min(text.length, max(0, mention.selection.first))
                    val mentionEnd = max(mentionStart, min(text.length, mention.selection.last + 1))
                    addStyle(
                        SpanStyle(
                            color = highlightColor,
                            fontWeight = FontWeight.Bold,
                            textDecoration = TextDecoration.Underline
                        ),
                        mentionStart,
                        mentionEnd
                    )
                }
            }
        }
    }
}

/** Index of the first character where the two texts differ, or -1 when they are equal. */
private fun String.indexOfChange(other: String): Int {
    val common = min(length, other.length)
    return (0 until common).firstOrNull { this[it] != other[it] }
        ?: if (length == other.length) -1 else common
}

/** Number of characters the change range covers; its last index is exclusive. */
private val IntRange.length: Int
    get() = last - first
