/*
 * Forms a tree over DOM elements, where each node holds a text range, a parent and children, and
 * render walks the children depth-first into one shared builder. Subclasses notify ancestors,
 * style their range through renderRange, then delegate here.
 */
package richtext.spans

import androidx.compose.ui.text.AnnotatedString
import html.DomElement

internal open class SpanNode(val node: DomElement) {
    open var start = 0
    open var end = 0
    open var parent: SpanNode? = null
    open val children: MutableList<SpanNode> = ArrayList()
    private val classNames by lazy { node.attr("class")?.split(" ") ?: emptyList() }
    val styleMap by lazy { parseStyle() }

    open fun render(stringBuilder: AnnotatedString.Builder) {
        children.forEach {
            it.render(stringBuilder)
        }
    }

    open fun addChild(attribute: SpanNode) {
        attribute.parent = this
        children.add(attribute)
    }

    fun parseStyle(): HashMap<String, String> {
        val styleMap = HashMap<String, String>()
        // For example, "color: red; a:b:c" yields color→red and a→b:c; parts without a colon are
        // dropped, and a repeated key keeps its last value.
        node.attr("style")?.split(';')?.forEach {
            val split = it.split(':', limit = 2)
            if(split.size == 2) styleMap[split[0].trim()] = split[1].trim()
        }
        return styleMap
    }

    open fun propagateToParent(attribute: SpanNode) {
        parent?.propagateToParent(attribute)
    }

    open fun renderRange(
        stringBuilder: AnnotatedString.Builder,
        setAttributes: (AnnotatedString.Builder, Int, Int) -> Unit
    ) {
        // An empty or inverted range adds nothing; an end past the text is cut to its length, so
        // end 10 with length 7 becomes 7.
        if(start >= end) return
        val endIndex = if(end > stringBuilder.length) stringBuilder.length else end
        setAttributes(stringBuilder, start, endIndex)
    }
}
