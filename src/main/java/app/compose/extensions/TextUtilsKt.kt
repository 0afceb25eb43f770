package app.compose.extensions

import android.net.Uri
import androidx.compose.ui.text.AnnotatedString
import richtext.spans.RichTextStyle
import java.util.Locale

public fun String.linkifyEmail(emailAddress: String = this): AnnotatedString {
    val builder = AnnotatedString.Builder().apply {
        append(this@linkifyEmail)
        // Only the first occurrence is linked. The "URL" tag with a mailto: target is what a click
        // handler reads.
        val start = this@linkifyEmail.indexOf(emailAddress)
        val end = start + emailAddress.length
        addStyle(RichTextStyle.getDefault().linkStyle, start, end)
        addStringAnnotation("URL", "mailto:$emailAddress", start, end)
    }
    return builder.toAnnotatedString()
}

/**
 * Returns null value if String is empty.
 */
public fun String.nullIfEmpty(): String? {
    return if (this.isNotEmpty()) this else null
}

/**
 * Prepends https:// when the string has no URI scheme and the result parses with one;
 * otherwise returns the string unchanged.
 */
public fun String.ensureHttpScheme(): String {
    val parsed = Uri.parse(this)
    if (parsed.scheme != null) return this

    val withScheme = "https://$this"
    val reparsed = Uri.parse(withScheme)
    if (reparsed.scheme == null) return this

    return withScheme
}

/**
 * Capitalize first letter of a string.
 */
public fun String.capitalizeFirst(): String {
    // Only a lowercase first character changes. titlecase can return more than one character, for
    // example "ß" becomes "Ss".
    return if (isNotEmpty()) this.first().let {
        if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
    } + this.substring(1) else this
}
