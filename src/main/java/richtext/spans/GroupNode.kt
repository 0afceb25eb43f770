package richtext.spans

import html.DomElement

internal open class GroupNode(node: DomElement): SpanNode(node) {
    open val items: MutableList<SpanNode> = ArrayList()
    // Once the group has items, new children are attached to its first item.
    override fun addChild(attribute: SpanNode) {
        items.firstOrNull()?.run {
            addChild(attribute)
            return
        }

        super.addChild(attribute)
    }

    override var start: Int = 0
        set(value) {
            field = value
            items.forEach { it.start = value }
        }
    // The stored end is also passed on to the items.
    override var end: Int = 0
        set(value) {
            field = value
            items.forEach { it.end = value }
        }
    open fun appendChild(attribute: SpanNode) {
        addChild(attribute)
        items.add(attribute)
    }
}
