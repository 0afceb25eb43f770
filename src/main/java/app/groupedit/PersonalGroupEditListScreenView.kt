/*
 * A Compose list screen for picking items, built on a base list view that draws the rows through
 * renderItem. Search field edits go into a state flow; searchTextFlow passes on only real text
 * changes for other code to act on. While the field is focused and the query is shorter than
 * minQueryLength, a hint replaces the list. Each row's checkbox and subtitle come from matching
 * its id against selectedItems, which is only read here. Row taps go to onItemClicked, and the
 * footer button, shown only while yearsEnabled is false, calls onSelectClicked.
 */
package app.groupedit

import android.content.Context
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.LifecycleOwner
import ixvario.screen.IxvarioItem
import app.compose.extensions.footerButton
import app.compose.extensions.clearFocusOnClick
import app.core.AppDimens
import app.main.StringIds
import ui.theme.AppTheme
import app.ui.compose.ZMCheckBox
import app.ui.compose.DefaultListCell
import app.ui.compose.ListCellImage
import app.ui.compose.ListCellTitleSubtitle
import app.ui.compose.ListCellWithDivider
import app.ui.compose.SearchTextField
import app.ui.compose.ZMButton
import app.ui.compose.clearFocusIfKeyboardCloses
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import nl.fentevex.base.screens.base.BaseListScreenView

class PersonalGroupEditListScreenView(
    context: Context, lifecycleOwner: LifecycleOwner
) : BaseListScreenView<Any>(context, lifecycleOwner) {

    /**
     * Compose state, so changing it recomposes the screen. While true, the footer select button is
     * left out entirely.
     */
    var yearsEnabled by mutableStateOf(false)

    /**
     * Snapshot list matched by id in renderItem. A row's subtitle comes from the matching entry's
     * yearRange, not from the list item.
     */
    val selectedItems = mutableStateListOf<IxvarioItem>()

    var onSelectClicked: () -> Unit = {}

    /**
     * Holds the whole TextFieldValue, so the field keeps its cursor and selection. renderContent
     * collects it as state.
     */
    private val queryFlow = MutableStateFlow(TextFieldValue(""))

    // Emits the query text only when it changes, skipping the initial empty value
    var searchTextFlow: Flow<String> = queryFlow
        .distinctUntilChanged { old, new ->
            old.text.contentEquals(new.text)
        }.drop(1)
        .map { newQueryValue ->
            newQueryValue.text
        }

    /**
     * Set from the field's focus callback. Only while focused can the short-query hint appear.
     */
    private var searchBarFocused by mutableStateOf(false)

    /**
     * With 2, a focused query "a" (length 1) shows the hint and "ab" shows the list. An unfocused
     * field always shows the list.
     */
    val minQueryLength: Int = 2

    /**
     * Keys rows by id when the entry is an IxvarioItem, otherwise by the index as a string, so an
     * entry of another type at index 3 gets key "3".
     */
    override val lazyListKeyFunc: (index: Int) -> Any
        get() = { index ->
            (items.getOrNull(index) as? IxvarioItem)?.id ?: index.toString()
        }

    @Composable
    override fun lazyListContentPadding(): PaddingValues {
        // Bottom inset of the navigation bar, so the last rows can scroll clear of it.
        return WindowInsets.navigationBars.asPaddingValues()
    }

    @Composable
    override fun renderContent() {
        val queryText by queryFlow.collectAsState()
        clearFocusIfKeyboardCloses()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .clearFocusOnClick(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier.padding(
                    horizontal = AppDimens.horizontalPadding,
                    vertical = AppDimens.verticalPadding
                ),
                contentAlignment = Alignment.TopStart, propagateMinConstraints = false
            ) {
                SearchTextField(
                    modifier = Modifier
                        .onFocusChanged { focusState ->
                            this@PersonalGroupEditListScreenView.searchBarFocused = focusState.isFocused
                        },
                    placeholder = stringResource(StringIds.search_hint),
                    value = queryText,
                    onValueChange = { newQueryValue ->
                        queryFlow.value = newQueryValue
                    }
                )
            }
            // Worked case: focused with empty text gives 0 < 2, so the hint shows. Typing two
            // characters switches back to the list.
            val showSearchHint = searchBarFocused && queryText.text.length < minQueryLength
            // The weight lets the list or hint take all height left between the search field and
            // the footer button.
            Box(modifier = Modifier.weight(1f)) {
                // Animates the swap whenever showSearchHint flips, instead of cutting between hint
                // and list.
                Crossfade(targetState = showSearchHint, label = "showSearchHint Crossfade") { showHint ->
                    if (showHint) {
                        Text(
                            text = stringResource(StringIds.search_query_too_short),
                            modifier = Modifier.fillMaxWidth(),
                            color = AppTheme.colors.onSurfaceVariant,
                            fontStyle = FontStyle.Italic,
                            textAlign = TextAlign.Center,
                            style = AppTheme.typography.body
                        )
                    } else {
                        // Draws the base class's list, which calls renderItem for each row.
                        super.renderContent()
                    }
                }
            }
            if (!yearsEnabled) {
                // The button stays visible but disabled during a refresh or when there are no
                // items.
                val showButton = !isRefreshing && items.isNotEmpty()
                ZMButton(
                    onClick = {
                        onSelectClicked()
                    },
                    modifier = Modifier.footerButton(),
                    enabled = showButton,
                ) {
                    Text(text = stringResource(StringIds.select))
                }
            }
        }
    }

    @Composable
    override fun renderItem(index: Int) {
        // Expects every entry to be an IxvarioItem; any other type throws ClassCastException here.
        val item = items[index] as IxvarioItem

        // Keyed on a copy of the list, so the lookup reruns whenever its contents change. Reading
        // the snapshot list also subscribes this row to selection changes.
        val selectedItem = remember(selectedItems.toList()) {
            selectedItems.firstOrNull {
                it.id == item.id
            }
        }
        val selected = selectedItem != null
        // The first row gets the top shadow and the last the bottom one, so a single row gets
        // both.
        ListCellWithDivider(
            showTopShadow = index == 0,
            showBottomShadow = index == items.lastIndex
        ) {
            // The checkbox shows state only; selection changes go through onItemClicked.
            DefaultListCell(
                onClick = { onItemClicked(item) },
                leading = {
                    ListCellImage(imageUrl = item.imageUrl)
                },
                middleContent = {
                    ListCellTitleSubtitle(title = item.title, subtitle = selectedItem?.yearRange)
                },
                trailing = {
                    ZMCheckBox(checked = selected)
                }
            )
        }
    }
}
