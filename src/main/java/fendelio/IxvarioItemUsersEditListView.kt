/*
 * Renders a searchable list of GroupMember rows, with a search field above the list inherited from
 * BaseListScreenView. Each edit updates searchState, which recomposes the field and feeds
 * searchTextFlow for outside collectors. The field's focus and query length decide whether a hint
 * or the list is shown below it. Each row shows the member's image, name, subtitle, admin label
 * and a checkbox bound to addedToGroup, and a tap passes the member to onItemClicked.
 */
package fendelio

import android.content.Context
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.LifecycleOwner
import app.ui.compose.ZMCheckBox
import app.ui.compose.ClearFocusIfKeyboardCloses
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellImage
import app.ui.compose.ListCellTitleSubtitleAdminLabel
import app.ui.compose.ListCellWithDivider
import app.ui.compose.SearchTextField
import app.core.AppDimens
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.systemBarsPadding
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import app.almanac.GroupMember
import nl.fentevex.base.screens.base.BaseListScreenView
import app.main.StringIds
import ui.theme.AppTheme
import app.ui.compose.ListCellImage

class IxvarioItemUsersEditListView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : BaseListScreenView<GroupMember>(context, lifecycleOwner) {

    /**
     * Holds the full TextFieldValue, text plus selection, so cursor moves also change it;
     * renderContent collects it to drive the field.
     */
    private var searchState = MutableStateFlow(TextFieldValue(""))

    // emits the query text on every change after the initial value
    var searchTextFlow: Flow<String> = searchState
        .distinctUntilChanged { old, new -> isSameQuery(old = old, new = new) }
        .drop(1)
        .map { it.text }

    /**
     * Called from onFocusChanged; because searchBarFocused is Compose state, the change recomposes
     * renderContent and re-evaluates the Crossfade target.
     */
    private fun handleSearchBarFocusChange(state: FocusState) {
        setSearchBarFocused(state.isFocused)
    }

    private fun updateSearchState(value: TextFieldValue) {
        searchState.value = value
    }

    /**
     * Compares only the text, so searchTextFlow ignores selection-only changes: moving the cursor
     * inside "ab" emits nothing, while typing "abc" emits "abc".
     */
    private fun isSameQuery(old: TextFieldValue, new: TextFieldValue): Boolean {
        return old.text.contentEquals(new.text)
    }

    /**
     * Backed by mutableStateOf so reads in renderContent are tracked and trigger recomposition.
     */
    private val searchBarFocused = mutableStateOf(value = false)
    private fun isSearchBarFocused():Boolean {
        return this.searchBarFocused.value
    }

    private fun setSearchBarFocused(value: Boolean) {
        searchBarFocused.value = value
    }

    /**
     * Only affects what is displayed, not searchTextFlow, which still emits one-character queries.
     * While focused, the text "a" (length 1) shows the hint, and "ab" (length 2) shows the list
     * again.
     */
    val minQueryLength = 2


    /**
     * Uses the member id while index is inside items; an out-of-range index falls back to its
     * decimal string, e.g. 5 gives "5".
     */
    private fun getListItemKey(index: Int): Any {
        return items.getOrNull(index = index)?.id ?: index.toString()
    }

    @Composable
    override fun lazyListContentPadding(): PaddingValues = WindowInsets.navigationBars.asPaddingValues()

    /**
     * The getter builds a new lambda on each access, and each lambda delegates to getListItemKey.
     */
    override val lazyListKeyFunc: ((index: Int) -> Any)?
        get() = {
            getListItemKey(index = it)
        }


    @Composable
    override fun renderContent() {

        // Collecting here recomposes the content on every keystroke, so the field value and the
        // Crossfade condition stay in step.
        val searchStateVal by searchState.collectAsState()

        ClearFocusIfKeyboardCloses()

        Column(
            // window insets padding
            modifier = Modifier.fillMaxSize().systemBarsPadding().background(AppTheme.colors.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // search bar
            Box(
                modifier = Modifier.padding(
                    horizontal = AppDimens.horizontalPadding,
                    vertical = AppDimens.verticalPadding
                )
            ) {
                val focusModifier = Modifier
                    .onFocusChanged {
                        handleSearchBarFocusChange(state = it)
                    }
                SearchTextField(
                    focusModifier,
                    placeholder = stringResource(StringIds.searchBarHint),
                    value = searchStateVal,
                    onValueChange = {
                        updateSearchState(value = it)
                    }
                )
            }

            // weight(1f) gives this box all height left under the search bar, so the hint or the
            // list fills it.
            Box(modifier = Modifier.weight(1f)) {
                // Fades between hint and list whenever the condition flips. When the bar is
                // unfocused, the list shows whatever the text length is.
                Crossfade(
                    targetState = isSearchBarFocused() && searchStateVal.text.length < minQueryLength,
                    label = "showSearchHint Crossfade",
                ) { showSearchHint ->
                    if (showSearchHint) {
                        // Shown only while focused with a short query; otherwise the else branch
                        // draws the inherited list through super.renderContent().
                        Text(
                            text = stringResource(StringIds.noHashNoHttp),
                            modifier = Modifier.fillMaxWidth(),
                            color = AppTheme.colors.inputHint,
                            fontStyle = FontStyle.Italic,
                            textAlign = TextAlign.Center,
                            style = AppTheme.typography.hint
                        )
                    }
                    else super.renderContent()
                }
            }
        }
    }

    @Composable
    override fun renderItem(index: Int) {

        val w: GroupMember = items.get(index = index)

        // Keying remember on a copy of items recomputes the flags when list contents change.
        // Appending a member, for example, moves the last-row flag off the former last row.
        val is_first = remember(index, items.toList()) {
            index == 0
        }
        val is_last = remember(index, items.toList()) {
            index == items.lastIndex
        }
        // The first row gets the top shadow and the last gets the bottom one; a single-member list
        // gets both.
        ListCellWithDivider(
            showBottomShadow = is_last,
            showTopShadow = is_first,
            content = {

                val title_cell: @Composable RowScope.() -> Unit = {
                    ListCellImage(
                        imageUrl = w.imageUrl
                    )
                }

                val sub_cell: @Composable RowScope.() -> Unit = {
                    ListCellTitleSubtitleAdminLabel(
                        modifier = Modifier.weight(1f),
                        title = w.displayName,
                        subtitle = w.subtitle,
                        isAdmin = w.isGroupAdmin
                    )
                }

                val trailing_icon_cell: @Composable RowScope.() -> Unit = {
                    ZMCheckBox(
                        checked = w.addedToGroup
                    )
                }

                DefaultListCell(
                    onClick = { onItemClicked.invoke(w) },
                    leading = title_cell,
                    middleContent = sub_cell,
                    trailing = trailing_icon_cell
                )
            }
        )
    }
}
