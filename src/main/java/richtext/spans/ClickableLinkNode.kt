/*
 * Notifies ancestors, then styles its start-to-end text range and tags that range as a link before
 * rendering its children.
 */
package richtext.spans

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import html.DomElement

internal open class ClickableLinkNode(
    node: DomElement,
    val linkId: String,
    val style: SpanStyle
): SpanNode(node) {
    override fun render(stringBuilder: AnnotatedString.Builder) {
        parent?.propagateToParent(this)

        renderRange(stringBuilder) { builder, start, end ->
            builder.addStyle(style, start, end)
            // The tag and linkId cover the same clamped range, so a lookup by this tag over that
            // range yields linkId.
            builder.addStringAnnotation("clickableLink", linkId, start, end)
        }

        super.render(stringBuilder)
    }
}
