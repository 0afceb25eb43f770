package comments

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import org.json.JSONArray

/**
 * A comment's text for display. A comment comes as the parts it was posted with
 * ([{type:text,text}, {type:mention,userId,text}]); mentions are shown bold and a tap on one
 * reports its user id. A text that is not such a list is shown as it is.
 */
class MentionTextState(private val onMentionClicked: (userId: String) -> Unit) {
    var text: AnnotatedString = AnnotatedString("")
        private set

    val onClick: (offset: Int) -> Unit = { offset ->
        text.getStringAnnotations(MENTION, offset, offset).firstOrNull()?.let { onMentionClicked(it.item) }
    }

    fun setText(comment: String) {
        val parts = runCatching { JSONArray(comment) }.getOrNull()
        text = if (parts == null) AnnotatedString(comment) else buildAnnotatedString {
            for (i in 0 until parts.length()) {
                val part = parts.optJSONObject(i) ?: continue
                if (part.optString("type") == "mention") {
                    pushStringAnnotation(MENTION, part.optString("userId"))
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part.optString("text")) }
                    pop()
                } else {
                    append(part.optString("text"))
                }
            }
        }
    }

    private companion object {
        const val MENTION = "mention"
    }
}
