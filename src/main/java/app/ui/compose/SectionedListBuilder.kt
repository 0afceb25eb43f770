/*
 * Rebuilds items2 from items, adding a header each time the section key differs from the previous
 * item's and marking section boundary items.
 */
package app.ui.compose

open class SectionedListBuilder(
	private val createSectionKey: (Any) -> Any?,
	private val createSectionHeaderTitle: (Any) -> String,
	private val createItemKey: (Any) -> String
) : KeyedListAdapter() {
	override fun onItemsChanged() {
		val sectionSizes = mutableMapOf<Any?, Int>()
		items2.clear()
		var sectionKey: Any? = null
		items.forEach { value ->
			val item = SelectionItem(value, createItemKey(value))
			val newSectionKey = createSectionKey(value)
			if (newSectionKey != sectionKey) {
				(items2.lastOrNull() as? SelectionItem)?.isLastInSection = true
				item.isFirstInSection = true
				// For keys A, B, A the counter yields headers A-1, B-1, A-2, so a repeated section
				// still gets a unique key.
				val sectionSize = sectionSizes.getOrPut(newSectionKey) { 1 }
				sectionSizes[newSectionKey] = sectionSize + 1

				items2 += HeaderItem(
					title = createSectionHeaderTitle(value),
					key = "section-header-$newSectionKey-$sectionSize"
				)
				sectionKey = newSectionKey
			}
			items2 += item
		}
		(items2.lastOrNull() as? SelectionItem)?.isLastInSection = true

	}

}
