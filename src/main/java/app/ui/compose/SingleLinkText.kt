package app.ui.compose

import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import ui.theme.AppTheme

/**
 * [text] in the body style, with its first occurrence of [matchingText] drawn as a link; a tap on
 * that part runs [onClick].
 */
@Composable
fun SingleLinkText(
    text: String,
    matchingText: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val start = remember(text, matchingText) { text.indexOf(matchingText) }
    val end = start + matchingText.length
    val linkStyle = AppTheme.typography.link.toSpanStyle().copy(color = AppTheme.colors.primary)
    val annotated = buildAnnotatedString {
        append(text)
        if (start >= 0) addStyle(linkStyle, start, end)
    }
    ClickableText(
        text = annotated,
        modifier = modifier,
        style = AppTheme.typography.body.copy(color = AppTheme.colors.text),
    ) { offset ->
        if (start >= 0 && offset in start until end) onClick()
    }
}
