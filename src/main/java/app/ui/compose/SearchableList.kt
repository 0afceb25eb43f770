package app.ui.compose

import A1.v_2
import B1.Q_2
import H1.i_2
import N0.e_2
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.t_2
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.b_2
import androidx.compose.ui.res.stringResource
import m7.x_2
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
        isRefreshing = search.isRefreshing(),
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
        isRefreshing = listViewModel.isRefreshing(),
        minQueryLength = listViewModel.pageSize,
        listContent = listContent
    )
}

@Composable
@Suppress("LongParameterList")
fun searchFieldWithList(
    modifier: Modifier = Modifier,
    searchTextFieldValue: x_2<Q_2>,
    isRefreshing: Boolean,
    minQueryLength: Int,
    listContent: @Composable () -> Unit 
) {
    // Reading the collected state makes each new text value recompose this, so the length check is
    // redone per keystroke.
    val searchText by searchTextFieldValue.collectAsState()
    Box(modifier = modifier, contentAlignment = e_2.a.o()) {
        // The hint shows only when refreshing and the text is shorter than the minimum. With
        // minQueryLength 3, "ab" (length 2) shows the hint and "abc" shows the list. A minimum of
        // 0 or less never shows it.
        val showSearchHint = isRefreshing && (searchText.h().length < minQueryLength)
        // The target is a Boolean, so the fade runs only when hint visibility flips, not on every
        // text change.
        Crossfade(
            targetState = showSearchHint,
            label = "showSearchHint Crossfade"
        ) { target ->
            if (target) {
                Text(
                    text = stringResource(StringIds.gc),
                    modifier = t_2.h(Modifier),
                    color = AppTheme.a.a().H(),
                    style = AppTheme.a.d().n(),
                    fontStyle = v_2.b.a(),
                    textAlign = i_2.b.a()
                )
            } else {
                listContent()
            }
        }
    }
}

/**
 * Feeds each callback value into setRefreshing, which is the flag that gates the hint above.
 */
fun Modifier.withSearch(searchExtension: SearchQueryState) =
    this.then(b_2.a(this) { focusState ->
        searchExtension.setRefreshing(focusState.e())
    }
)

fun Modifier.withSearchViewModel(listViewModel: SearchPresenter) =
    this.then(b_2.a(this) { focusState ->
        listViewModel.setSearchActive(focusState.e())
    }
)
