package html

import android.text.Html

/**
 * One node of a parsed HTML fragment: an element with its lower-case [tag], attributes and
 * children, or a text node (tag [TEXT]) holding its decoded [text].
 */
class DomElement(val tag: String, val text: String = "", private val attributes: Map<String, String> = emptyMap()) {
    val children = ArrayList<DomElement>()

    /** The attribute's value, or null when the element doesn't have it. */
    fun attr(name: String): String? = attributes[name]

    companion object {
        const val TEXT = "#text"
        private val TAG = Regex("<!--.*?-->|<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>", RegexOption.DOT_MATCHES_ALL)
        private val ATTRIBUTE = Regex("""([^\s=/"']+)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'>]+)))?""")
        private val ENTITY = Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);")
        private val VOID_TAGS = setOf("br", "img", "hr", "input", "meta", "link", "wbr", "source", "col", "area")

        /**
         * Parses an HTML fragment leniently: an end tag closes the nearest open element of that
         * name, a stray end tag is ignored and elements left open end with the fragment.
         */
        fun parse(html: String): DomElement {
            val root = DomElement("body")
            val open = arrayListOf(root)
            var pos = 0
            for (match in TAG.findAll(html)) {
                if (match.range.first > pos) open.last().children += DomElement(TEXT, decode(html.substring(pos, match.range.first)))
                pos = match.range.last + 1
                val name = match.groupValues[2].lowercase()
                // A comment has no tag name and is dropped.
                if (name.isEmpty()) continue
                if (match.groupValues[1] == "/") {
                    val index = open.indexOfLast { it.tag == name }
                    if (index > 0) while (open.size > index) open.removeAt(open.lastIndex)
                } else {
                    val attributes = ATTRIBUTE.findAll(match.groupValues[3]).associate { attribute ->
                        attribute.groupValues[1].lowercase() to decode(attribute.groupValues.drop(2).firstOrNull { it.isNotEmpty() }.orEmpty())
                    }
                    val element = DomElement(name, attributes = attributes)
                    open.last().children += element
                    if (name !in VOID_TAGS && !match.groupValues[3].trimEnd().endsWith("/")) open += element
                }
            }
            if (pos < html.length) open.last().children += DomElement(TEXT, decode(html.substring(pos)))
            return root
        }

        // Each character reference is decoded on its own by the platform's HTML parser.
        private fun decode(text: String): String =
            ENTITY.replace(text) { Html.fromHtml(it.value, Html.FROM_HTML_MODE_LEGACY).toString() }
    }
}
