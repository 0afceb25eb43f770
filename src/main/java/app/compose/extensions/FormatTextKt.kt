package app.compose.extensions

import androidx.core.text.HtmlCompat

/**
 * The plain text of an HTML snippet as a list cell shows it: tags dropped, entities decoded, and
 * the blank lines that paragraphs leave at the end trimmed.
 */
fun formatText(text: String): String =
    HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim()
