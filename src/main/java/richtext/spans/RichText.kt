/*
 * Turns HTML into an annotated string with inline images and shows it with tappable annotated
 * ranges. rememberRichTextState converts each distinct text once and keeps the string and its
 * images together. RichText hands them to LinkedText and opens the "clickableLink" annotation at
 * the tapped offset. LinkedText keeps the latest text layout so that a pointer-down position can
 * be mapped to a character offset, and it consumes only taps that land on a string annotation.
 */
package richtext.spans

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import app.compose.extensions.openUriSafely

/** An HTML text converted for [RichText]. */
class RichTextState(val annotatedString: AnnotatedString, val inlineContent: Map<String, InlineTextContent>)

/** Converts [text] (HTML) once per distinct text. */
@Composable
fun rememberRichTextState(text: String): RichTextState = remember(text) {
    /**
     * A new SpanBuilder is needed for each conversion because its inlineContent map and
     * last-character state belong to one text, so the images read on the next line match the
     * string just built.
     */
    val spanBuilder = SpanBuilder()
    RichTextState(spanBuilder.convert(text), spanBuilder.inlineContent)
}

/** Shows converted HTML in the rich-text style; a tap on a link opens it. */
@Composable
fun RichText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    // The handler is read during composition because the click lambda runs later, outside
    // composition.
    val uriHandler = LocalUriHandler.current
    // LinkedText reports a tap on any string annotation, but only a "clickableLink" annotation at
    // that offset leads to a URI being opened.
    LinkedText(modifier, text, onClick = { offset ->
        text.getStringAnnotations("clickableLink", offset, offset).firstOrNull()?.let { uriHandler.openUriSafely(it.item) }
    }, inlineContent, overflow, maxLines)
}

/**
 * Text in the rich-text style whose annotated ranges take taps: a tap on a string annotation calls
 * [onClick] with its offset, any other tap goes on to the parent.
 */
@Composable
fun LinkedText(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    onClick: (offset: Int) -> Unit,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) {
    val style = RichTextStyle.getDefault()
    // The gesture coroutine restarts only when text changes, since text is the pointerInput key,
    // so it reads the latest onClick through this state instead of the one captured at start.
    val currentOnClick by rememberUpdatedState(onClick)
    // Filled by onTextLayout and null before the first layout; while it is null, taps go on to the
    // parent.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = text,
        modifier = modifier.pointerInput(text) {
            awaitEachGesture {
                val down = awaitFirstDown()
                val offset = layout?.getOffsetForPosition(down.position) ?: return@awaitEachGesture
                // Taps outside annotated ranges are left unconsumed, so an enclosing clickable
                // still receives them.
                if (text.getStringAnnotations(offset, offset).isEmpty()) return@awaitEachGesture
                down.consume()
                // This is null when the gesture is cancelled or the pointer leaves the text, and
                // no click is reported then.
                val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                up.consume()
                // The offset comes from the down position, not from where the finger was lifted.
                currentOnClick(offset)
            }
        },
        color = style.textColor,
        fontSize = style.fontSize,
        fontFamily = style.fontFamily,
        lineHeight = style.lineHeight,
        overflow = overflow,
        maxLines = maxLines,
        inlineContent = inlineContent,
        onTextLayout = { layout = it },
    )
}
