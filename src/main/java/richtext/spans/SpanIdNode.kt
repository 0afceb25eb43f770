/*
 * Notifies ancestors, then colors its start-to-end text range with spanId before rendering
 * children, so its color style is added ahead of any style the children add.
 */
package richtext.spans

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import html.DomElement

internal open class SpanIdNode(node: DomElement, val spanId: Color): SpanNode(node) {
    override fun render(stringBuilder: AnnotatedString.Builder) {
        parent?.propagateToParent(this)
        renderRange(stringBuilder) { builder, start, end ->
            builder.addStyle(SpanStyle(color = spanId), start, end)
        }
        super.render(stringBuilder)
    }
}
