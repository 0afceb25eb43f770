package app.ui.compose

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.flow.StateFlow
import app.main.StringIds
import ui.theme.AppTheme

/**
 * Composable that wraps list content and shows a search hint in its place while searching
 * and the search string is shorter than the minimum length.
 * 
 * @param modifier the modifier passed to the [Box]
 * @param search the [SearchQueryState] used to observe text changes and refresh status
 * @param listContent a composable lambda for content to show when not refreshing, or once the
 * search string meets the minimum length [SearchQueryState.minQueryLength]
 */
@Composable
fun searchableList(
    modifier: Modifier = Modifier,
    search: SearchQueryState,
    listContent: @Composable () -> Unit
) {
    searchFieldWithList(
        modifier = modifier,
        searchTextFieldValue = search.queryState,
        isRefreshing = search.isRefreshing,
        minQueryLength = search.minQueryLength,
        listContent = listContent
    )
}

@Composable
fun searchableListForViewModel(
    modifier: Modifier = Modifier,
    listViewModel: SearchPresenter,
    listContent: @Composable () -> Unit
) {
    // The presenter's pageSize serves as the minimum query length here.
    searchFieldWithList(
        modifier = modifier,
        searchTextFieldValue = listViewModel.searchResultsFlow,
        isRefreshing = listViewModel.isSearchRefreshing,
        minQueryLength = listViewModel.pageSize,
        listContent = listContent
    )
}

@Composable
@Suppress("LongParameterList")
fun searchFieldWithList(
    modifier: Modifier = Modifier,
    searchTextFieldValue: StateFlow<TextFieldValue>,
    isRefreshing: Boolean,
    minQueryLength: Int,
    listContent: @Composable () -> Unit 
) {
    // Reading the collected state makes each new text value recompose this, so the length check is
    // redone per keystroke.
    val searchText by searchTextFieldValue.collectAsState()
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The hint shows only when refreshing and the text is shorter than the minimum. With
        // minQueryLength 3, "ab" (length 2) shows the hint and "abc" shows the list. A minimum of
        // 0 or less never shows it.
        val showSearchHint = isRefreshing && (searchText.text.length < minQueryLength)
        // The target is a Boolean, so the fade runs only when hint visibility flips, not on every
        // text change.
        Crossfade(
            targetState = showSearchHint,
            label = "showSearchHint Crossfade"
        ) { target ->
            if (target) {
                Text(
                    text = stringResource(StringIds.gc),
                    modifier = Modifier.fillMaxWidth(),
                    color = AppTheme.colors.inputHint,
                    style = AppTheme.typography.body,
                    fontStyle = FontStyle.Italic,
                    textAlign = TextAlign.Center
                )
            } else {
                listContent()
            }
        }
    }
}

/**
 * Feeds each focus change into isRefreshing, which is the flag that gates the hint above.
 */
fun Modifier.withSearch(searchExtension: SearchQueryState) =
    this.then(Modifier.onFocusChanged { focusState ->
        searchExtension.isRefreshing = focusState.isFocused
    }
)

fun Modifier.withSearchViewModel(listViewModel: SearchPresenter) =
    this.then(Modifier.onFocusChanged { focusState ->
        listViewModel.setSearchActive(focusState.isFocused)
    }
)
