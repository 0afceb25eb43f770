/*
 * Builds the displayed rows from the adapter's items in two sections, accepted groups first and
 * then invited ones. Each rebuild clears items2. Every section then appends a header, followed by
 * either one empty-state title or one selection row per matching group with its first and last
 * rows marked.
 */
package splitbill

import app.core.AppContextProvider
import app.main.StringIds
import app.ui.compose.KeyedListAdapter
import app.util.getStringResource

class SplitBillGroupsList : KeyedListAdapter() {
    /**
     * Row keys come from the status key; for Active they are "acceptedHeader", "accepted-empty"
     * and "acceptedItem-<id>".
     */
    private fun addStatusSection(titleId: Int, status: SplitBillGroup.SplitBillGroupStatus) {
        val key = status.key
        val title = getStringResource(AppContextProvider.getContext(), titleId)
        items2.add(HeaderItem(title, "${key}Header"))

        val sectionItems = items.filterIsInstance<SplitBillGroup>().filter { it.status == status }

        if (sectionItems.isEmpty()) {
            val emptyText = when (status) {
                SplitBillGroup.SplitBillGroupStatus.Active -> StringIds.SplitBillGroupListEmptyActive
                SplitBillGroup.SplitBillGroupStatus.Invited -> StringIds.SplitBillGroupListEmptyInvited
            }
            val emptyLabel = getStringResource(AppContextProvider.getContext(), emptyText)
            items2.add(TitleItem(emptyLabel, "$key-empty"))
        } else {
            // First and last are found by id, so a section with one group marks that row as both
            // first and last.
            val firstId = sectionItems.first().id
            val lastId = sectionItems.last().id

            sectionItems.forEach { item ->
                val itemKey = "${key}Item-${item.id}"
                val selectionItem = SelectionItem(item, itemKey)
                if (item.id == firstId) {
                    selectionItem.isFirstInSection = true
                }
                if (item.id == lastId) {
                    selectionItem.isLastInSection = true
                }
                items2.add(selectionItem)
            }
        }
    }

    /**
     * Clearing first keeps repeated calls from appending duplicate sections.
     */
    override fun onItemsChanged() {
        items2.clear()

        // Add each SplitBillGroupStatus
        addStatusSection(StringIds.SplitBillGroupListTitleActive, SplitBillGroup.SplitBillGroupStatus.Active)
        addStatusSection(StringIds.SplitBillGroupListTitleInvited, SplitBillGroup.SplitBillGroupStatus.Invited)
    }

    /**
     * Each section always adds its header, so once onItemsChanged has run this returns false even
     * when there are no groups.
     */
    override fun isItemsEmpty() = items2.isEmpty()
}
