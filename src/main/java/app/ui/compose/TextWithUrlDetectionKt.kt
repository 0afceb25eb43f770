/*
 * Renders text with its web addresses, email addresses and phone numbers styled as links and opens
 * the tapped one. buildLinkifiedText finds the links with Linkify and tags their ranges with the
 * URL under LINK_TAG. AnnotatedLinkText maps each tap to a character offset through the last text
 * layout. TextWithUrlDetection uses getLinkAt on that offset to decide whether to claim the tap
 * and which URL to hand to openUriSafely.
 */
package app.ui.compose

import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import app.compose.extensions.openUriSafely
import ui.theme.AppTheme

@Composable
fun TextWithUrlDetection(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip
) {
    val uriHandler = LocalUriHandler.current
    val linkColor = AppTheme.colors.link

    // Keyed on text and link colour, so a new link colour shows at once.
    val annotatedText = remember(text, linkColor) {
        text.buildLinkifiedText(
            SpanStyle(
                color = linkColor,
                fontWeight = FontWeight.Bold,
                textDecoration = TextDecoration.Underline
            )
        )
    }

    // A tap is claimed only where getLinkAt finds an annotation, and its string is the URL passed
    // on to openUriSafely.
    AnnotatedLinkText(
        text = annotatedText,
        modifier = modifier,
        style = style,
        overflow = overflow,
        maxLines = maxLines,
        canOpenLink = { offset -> annotatedText.getLinkAt(offset)?.tag?.isNotEmpty() == true },
        openLink = { offset ->
            annotatedText.getLinkAt(offset)?.let { link ->
                uriHandler.openUriSafely(link.item)
            }
        }
    )
}

/**
 * Text whose taps go to [openLink] with the character offset, only where [canOpenLink] holds for
 * it; taps elsewhere are left to the parent.
 */
@Composable
fun AnnotatedLinkText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    canOpenLink: (Int) -> Boolean,
    openLink: (Int) -> Unit
) {
    // Filled by onTextLayout; while still null, no offset can be found, so taps pass through
    // untouched.
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = text,
        modifier = modifier.pointerInput(text) {
            awaitEachGesture {
                val down = awaitFirstDown()
                val offset = layoutResult?.getOffsetForPosition(down.position)
                if (offset != null && canOpenLink(offset)) {
                    // Consumed only over a link, so taps on plain text still reach parent click
                    // handlers.
                    down.consume()
                    // Returns null if the gesture is cancelled, and then nothing opens; the link
                    // used is the one under the down position, not the release point.
                    waitForUpOrCancellation()?.let {
                        it.consume()
                        openLink(offset)
                    }
                }
            }
        },
        style = style,
        overflow = overflow,
        maxLines = maxLines,
        onTextLayout = { layoutResult = it }
    )
}

// Styles every link Linkify finds and annotates it with its URL under LINK_TAG.
fun String.buildLinkifiedText(
    linkStyle: SpanStyle,
    linkifyMask: Int = Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS
): AnnotatedString {
    return buildAnnotatedString {
        append(this@buildLinkifiedText)

        // Linkify needs a Spannable, so it scans a copy of the same string; its span offsets line
        // up with the appended text because the builder started empty.
        val spannable = SpannableString(this@buildLinkifiedText)
        Linkify.addLinks(spannable, linkifyMask)

        // Each URLSpan holds the URL Linkify produced, which can carry a scheme it adds, such as
        // mailto: for an email address.
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { urlSpan ->
            val start = spannable.getSpanStart(urlSpan)
            val end = spannable.getSpanEnd(urlSpan)

            addStyle(linkStyle, start, end)
            addStringAnnotation(
                tag = LINK_TAG,
                annotation = urlSpan.url,
                start = start,
                end = end
            )
        }
    }
}

/**
 * Queries a zero-length range at offset to get the annotation covering that position, taking the
 * first when several match. In "see example.com" the link spans 4 to 15, so offset 8 returns it
 * and offset 2 returns null.
 */
fun AnnotatedString.getLinkAt(offset: Int): AnnotatedString.Range<String>? {
    return getStringAnnotations(
        tag = LINK_TAG,
        start = offset,
        end = offset
    ).firstOrNull()
}

/**
 * Both the annotations written in buildLinkifiedText and the lookup in getLinkAt use this key, so
 * they stay in step.
 */
const val LINK_TAG: String = "LinkifyLink"
