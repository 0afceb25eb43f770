/*
 * Applies optional weight, style, size and family together as one SpanStyle over the node's
 * clamped text range, after notifying ancestors and before rendering children. Subclasses set
 * defaults through the constructor.
 */
package richtext.spans

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import html.DomElement

internal open class StyledSpanNode(
    node: DomElement, 
    val textStyle: FontWeight? = null,
    val spanStyle: FontStyle? = null,
    val fontSize: TextUnit? = null,
    val fontFamily: FontFamily? = null
): SpanNode(node) {
    override fun render(stringBuilder: AnnotatedString.Builder) {
        parent?.propagateToParent(this)
        // When every attribute is null, no style is added, so a plain node only renders its
        // children.
        if(textStyle != null || spanStyle != null || fontSize != null || fontFamily != null) {
            renderRange(stringBuilder) { builder, start, end ->
                builder.addStyle(
                    SpanStyle(
                        fontSize = fontSize ?: TextUnit.Unspecified,
                        fontWeight = textStyle,
                        fontStyle = spanStyle,
                        fontFamily = fontFamily
                    ),
                    start,
                    end
                )
            }
        }
        super.render(stringBuilder)
    }
}
