package richtext.spans

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.compose.extensions.toColorOrNull
import coil.compose.AsyncImage
import html.DomElement

/**
 * Text look of rich text: body font, colour, size and line height, the style of its links and the
 * colour and font of its headings.
 */
class RichTextStyle(
    val fontFamily: FontFamily,
    val textColor: Color,
    val linkStyle: SpanStyle,
    val fontSize: TextUnit,
    val lineHeight: TextUnit,
    val headingColor: Color,
    val headingFontFamily: FontFamily,
) {
    companion object {
        // Set by the application at start-up from its theme.
        private lateinit var default: RichTextStyle

        fun setDefault(style: RichTextStyle) {
            default = style
        }

        fun getDefault(): RichTextStyle = default
    }
}

/**
 * Turns an HTML fragment into an [AnnotatedString]: bold, italic, small, headings, colours and
 * links become styles, block elements and br become line breaks, list items get a bullet and
 * images with a width and height become [inlineContent].
 */
class SpanBuilder(private val style: RichTextStyle = RichTextStyle.getDefault()) {
    /** The images of the converted text, by the id their placeholder carries. */
    val inlineContent = HashMap<String, InlineTextContent>()
    private var lastChar = '\n'

    fun convert(html: String): AnnotatedString {
        val builder = AnnotatedString.Builder()
        val root = SpanNode(DomElement.parse(html))
        append(root, builder)
        root.render(builder)
        // Block elements leave line breaks after the last paragraph.
        val text = builder.toAnnotatedString()
        return text.subSequence(0, text.text.trimEnd().length)
    }

    private fun append(node: SpanNode, builder: AnnotatedString.Builder) {
        node.start = builder.length
        for (child in node.node.children) {
            if (child.tag == DomElement.TEXT) {
                // Runs of white space show as one space, and none at the start of a line.
                val text = child.text.replace(WHITE_SPACE, " ")
                put(builder, if (lastChar == ' ' || lastChar == '\n') text.trimStart(' ') else text)
                continue
            }
            val childNode = nodeFor(child)
            node.addChild(childNode)
            val isBlock = child.tag in BLOCK_TAGS
            if (isBlock) newLine(builder)
            when (child.tag) {
                "br" -> put(builder, "\n")
                "li" -> put(builder, "• ")
                "img" -> appendImage(child, builder)
            }
            append(childNode, builder)
            if (isBlock) newLine(builder)
            // Paragraphs and headings are followed by an empty line.
            if (child.tag == "p" || child.tag in HEADINGS) put(builder, "\n")
        }
        node.end = builder.length
    }

    private fun nodeFor(element: DomElement): SpanNode = when (element.tag) {
        "b", "strong" -> DefaultStyledSpanNode(element)
        "i", "em" -> StyledSpanNode(element, spanStyle = FontStyle.Italic)
        "small" -> StyledSpanNode(element, fontSize = 0.8.em)
        in HEADINGS -> GroupNode(element).apply {
            appendChild(SpanIdNode(element, style.headingColor))
            appendChild(DefaultStyledSpanNode(element, fontSize = HEADING_SIZES[HEADINGS.indexOf(element.tag)].em, fontFamily = style.headingFontFamily))
        }
        "a" -> element.attr("href")?.let { ClickableLinkNode(element, it, style.linkStyle) } ?: SpanNode(element)
        else -> styledNode(element)
    }

    // A colour, weight or slant from the style attribute (or font color) as one group of spans.
    private fun styledNode(element: DomElement): SpanNode {
        val group = GroupNode(element)
        (group.styleMap["color"] ?: element.attr("color"))?.toColorOrNull()?.let { group.appendChild(SpanIdNode(element, it)) }
        val isBold = group.styleMap["font-weight"]?.let { it == "bold" || (it.toIntOrNull() ?: 0) >= 600 } == true
        val isItalic = group.styleMap["font-style"] == "italic"
        if (isBold || isItalic) {
            group.appendChild(StyledSpanNode(element, FontWeight.Bold.takeIf { isBold }, FontStyle.Italic.takeIf { isItalic }))
        }
        return if (group.items.isEmpty()) SpanNode(element) else group
    }

    private fun appendImage(element: DomElement, builder: AnnotatedString.Builder) {
        val src = element.attr("src") ?: return
        val width = element.attr("width")?.toFloatOrNull()
        val height = element.attr("height")?.toFloatOrNull()
        // Without a size no placeholder can be reserved, so the alternative text stands in.
        if (width == null || height == null) {
            put(builder, element.attr("alt").orEmpty())
            return
        }
        val id = "image${inlineContent.size}"
        builder.appendInlineContent(id, element.attr("alt")?.takeIf { it.isNotEmpty() } ?: src.ifEmpty { id })
        lastChar = ' '
        inlineContent[id] = InlineTextContent(Placeholder(width.sp, height.sp, PlaceholderVerticalAlign.TextBottom)) {
            AsyncImage(model = src, contentDescription = element.attr("alt"), modifier = Modifier.fillMaxSize())
        }
    }

    private fun newLine(builder: AnnotatedString.Builder) {
        if (lastChar != '\n') put(builder, "\n")
    }

    private fun put(builder: AnnotatedString.Builder, text: String) {
        if (text.isEmpty()) return
        builder.append(text)
        lastChar = text.last()
    }

    private companion object {
        val WHITE_SPACE = Regex("[ \\t\\n\\r\\f]+")
        val BLOCK_TAGS = setOf("p", "div", "ul", "ol", "li", "blockquote", "h1", "h2", "h3", "h4", "h5", "h6")
        val HEADINGS = listOf("h1", "h2", "h3", "h4", "h5", "h6")
        // Browser default heading sizes relative to the body text.
        val HEADING_SIZES = listOf(2f, 1.5f, 1.17f, 1f, 0.83f, 0.67f)
    }
}
