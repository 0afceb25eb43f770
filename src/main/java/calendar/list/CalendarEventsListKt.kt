/*
 * Shows calendar entries as a scrolling list split into sections, with rows taken from a
 * SectionedListBuilder. CalendarEventsList gives ZMLazyList a lambda that passes its LazyListScope
 * receiver to buildEventItems, which adds one lazy row for each entry of items2. Each row is
 * either a section header or a clickable event cell. Clicks send the row's value to onItemClicked.
 */
package calendar.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.calendar2.CalendarItem
import app.compose.extensions.VerticalAlignment
import app.compose.extensions.conditional
import app.compose.extensions.shadowWithGravity
import app.core.AppDimens
import app.ui.compose.KeyedListAdapter
import app.ui.compose.ListSectionHeader
import app.ui.compose.SectionedListBuilder
import app.ui.compose.ZMLazyList
import ui.theme.AppTheme

@Composable
fun CalendarEventsList(
    modifier: Modifier = Modifier,
    viewModel: SectionedListBuilder,
    highlight: Boolean = true,
    onItemClicked: (Any) -> Unit
) {
    ZMLazyList(
        modifier.fillMaxSize(),
        PaddingValues(bottom = 95.dp),
        viewModel = viewModel,
        itemsViews = { buildEventItems(viewModel, onItemClicked, highlight, this) },
    )
}

private fun buildEventItems(
    viewModel: SectionedListBuilder,
    onClicked: (Any) -> Unit,
    highlight: Boolean,
    lazyCxt: LazyListScope
): Unit = with(lazyCxt) {
    val items = viewModel.items2
    items(
        count = items.size,
        key = { itemKey(items[it] as KeyedListAdapter.Keyed) },
    ) { index ->
        val item = items[index]
        // The when has no else branch, so any other item type takes up a slot but draws nothing.
        when (item) {
            is KeyedListAdapter.HeaderItem -> {
                ListSectionHeader(title = item.title)
            }

            is KeyedListAdapter.SelectionItem -> {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .conditional(item.isFirstInSection) {
                            shadowWithGravity(VerticalAlignment.TOP)
                        }.conditional(item.isLastInSection){
                            shadowWithGravity(VerticalAlignment.BOTTOM)
                        }
                        .background(Color.White),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The value must be a non-null CalendarItem, or the cast throws while
                    // composing; the highlight flag sets showEnrollmentStatus.
                    CalendarListItemCell(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onClicked(item.value!!)}
                            .background(Color.White),
                        showEnrollmentStatus = highlight,
                        calendarItem = item.value as CalendarItem
                    )
                    // Dividers appear only between rows, never below a section's last row.
                    if(!item.isLastInSection) {
                        Divider(
                            color = AppTheme.colors.divider,
                            startIndent = AppDimens.dividerIndent
                        )
                    }
                }
            }
        }
    }
}

private fun itemKey(item: KeyedListAdapter.Keyed) = item.key
