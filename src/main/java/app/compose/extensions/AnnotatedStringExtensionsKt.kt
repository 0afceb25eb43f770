/*
 * Builds AnnotatedStrings from string resources in which one formatted argument is styled and
 * tagged as a link, and reads that tag back at a character offset. annotatedTextWithLink resolves
 * the argument through annotatedTextWithArgLink, and annotatedTextWithArg formats, appends and
 * locates the argument before handing its range to a callback. That callback adds the link style
 * and a "true" annotation, which hasLinkValue later compares against.
 */
package app.compose.extensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import ui.theme.AppTheme

fun AnnotatedString.getLinkValue(index: Int, linkAnnotationTag: String): String? {
    // Passing the same index as start and end returns only annotations that cover that one offset;
    // with none, the result is null.
    val range = getStringAnnotations(linkAnnotationTag, index, index).firstOrNull()
    return range?.item
}

/**
 * These defaults match the tag and value that annotatedTextWithLink writes, so a tap offset can be
 * tested with no extra arguments.
 */
fun AnnotatedString.hasLinkValue(index: Int, linkAnnotationTag: String = "clickedLink", annotationValue: String = "true"): Boolean {
    return getLinkValue(index, linkAnnotationTag) == annotationValue
}

@Composable
fun AnnotatedString.Builder.annotatedTextWithArgLink(
    textRes: Int,
    argTextRes: Int,
    handleArg: (AnnotatedString.Builder, start: Int, end: Int) -> Unit
) {
    val arg = stringResource(argTextRes)
    annotatedTextWithArg(textRes, arg, handleArg)
}

@Composable
fun AnnotatedString.Builder.annotatedTextWithArg(
    textRes: Int,
    argText: String,
    handleArg: (AnnotatedString.Builder, start: Int, end: Int) -> Unit
) {
    val text = stringResource(textRes, argText)
    // Range of the formatted argument inside the resulting text
    val argIndex = text.indexOf(argText)
    // The end is exclusive. For example, "Read terms now" with the argument "terms" gives 5 and
    // 10.
    val argEnd = argIndex + argText.length
    append(text)
    // The offsets are positions within text itself.
    handleArg(this, argIndex, argEnd)
}

@Composable
fun AnnotatedString.Builder.annotatedTextWithLink(
    textRes: Int,
    argTextRes: Int,
    linkStyle: SpanStyle = SpanStyle(
        color = AppTheme.colors.link,
        fontWeight = FontWeight.Bold,
        textDecoration = TextDecoration.Underline
    ),
    linkAnnotationTag: String = "clickedLink"
) {
    annotatedTextWithArgLink(textRes, argTextRes) { builder, argIndex, argEnd ->
        builder.addStyle(linkStyle, argIndex, argEnd)
        // The value "true" is what hasLinkValue expects by default.
        builder.addStringAnnotation(linkAnnotationTag, "true", argIndex, argEnd)
    }
}
