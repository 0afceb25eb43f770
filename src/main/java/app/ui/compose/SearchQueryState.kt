package app.ui.compose

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * A state class to manage and observe search query input changes.
 *
 * This class provides a structure to handle search query updates, validate input,
 * and provide control over the refreshing state of search results.
 *
 * @constructor Creates a new instance of [SearchQueryState].
 * @param minQueryLength The minimum number of characters required for a valid query. Defaults to 2.
 * @param onSearchQueryChanged Callback triggered when the search query changes.
 * @param onIsRefreshingChanged Callback invoked to indicate changes in the refreshing state.
 */
class SearchQueryState(
    val minQueryLength: Int = 2,
    val onSearchQueryChanged: () -> Unit,
    val onIsRefreshingChanged: (Boolean) -> Unit
) {
    val queryState: MutableStateFlow<TextFieldValue> = MutableStateFlow(TextFieldValue(""))

    private var queryText by mutableStateOf("")
    var isRefreshing by mutableStateOf(false)
    var isQueryValidFlag by mutableStateOf(false)
        private set

    /**
     * An empty query counts as valid. With minQueryLength 2, "" and "ab" are valid but "a" is not.
     */
    private val validQueryState = derivedStateOf {
        queryText.isEmpty() || queryText.length >= minQueryLength
    }

    val isValidQuery: Boolean
        get() = validQueryState.value

    // No query applied yet, or the applied one was cleared
    val isEmpty: Boolean
        get() = queryText.isEmpty()

    /**
     * This gives an empty list when the text is shorter than minQueryLength, empty text included,
     * so no parameter is added.
     */
    fun buildQueryParameter(
        queryParameterName: String
    ) =
        listOfNotNull(
            if (queryText.length >= minQueryLength)
                queryParameterName to queryText
            else
                null
        )

    fun observeQuery(
        lifecycleOwner: LifecycleOwner
    ) {
        // Only text is compared, so cursor or selection moves do not emit. drop(1) skips the value
        // the StateFlow replays on each new collection.
        DebouncedQueryFlow(
            queryState
                .distinctUntilChanged { old, new ->
                    old.text.contentEquals(new.text)
                }.drop(1)
        ).apply {
            lifecycleOwner.lifecycleScope.launch {
                lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // This runs before debounce, on every text change. With minQueryLength 2, one
                    // character reports false.
                    onEach {
                        onIsRefreshingChanged(
                            it.length >= minQueryLength
                                    || it.length == 0
                        )
                        isQueryValidFlag = it.isNotEmpty()
                    }.debounce(
                        400L
                    ).collectLatest {
                        // If the text returns to the applied query, no new search starts and
                        // refreshing is turned off.
                        if (queryText != it) {
                            queryText = it
                            onSearchQueryChanged.invoke()
                        } else {
                            onIsRefreshingChanged.invoke(false)
                        }
                    }
                }
            }
        }
    }

    @JvmInline
    private value class DebouncedQueryFlow(
        private val upstream: Flow<TextFieldValue>
    ) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            upstream.collect(DebouncedQueryCollector(collector))
        }

        @JvmInline
        private value class DebouncedQueryCollector(
            private val downstream: FlowCollector<String>
        ): FlowCollector<TextFieldValue> {
            override suspend fun emit(value: TextFieldValue) {
                downstream.emit(value.text)
            }
        }
    }
}
