/*
 * A StyledSpanNode whose font weight defaults to bold; if all four arguments are null, it adds no
 * style and only renders its children.
 */
package richtext.spans

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import html.DomElement

internal open class DefaultStyledSpanNode(
    node: DomElement, 
    textStyle: FontWeight? = FontWeight.Bold,
    spanStyle: FontStyle? = null, 
    fontSize: TextUnit? = null, 
    fontFamily: FontFamily? = null
) : StyledSpanNode(node, textStyle, spanStyle, fontSize, fontFamily)
