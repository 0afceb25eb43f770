/*
 * Exposes a LazyListState's layout and scroll values as derived states and works out scroll
 * direction. It compares the current first visible index and offset with a snapshot saved by
 * recordScrollPosition. The snapshot lives in a Dimensions object whose width holds the item index
 * and whose height holds the pixel offset. Direction and the two distances are therefore relative
 * to the last recording, so callers record a position and then read getScrollDirection or
 * isAtStart.
 */
package app.ui.compose

import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.derivedStateOf

class LazyListScrollState(
    lazyListState: LazyListState
) {
    //lazy list scroll fields
    //record specific position which we can refer to determine if the list is scrolling up/down
    private val scrollTracker = Dimensions()
    private val layoutInfo = derivedStateOf {
        lazyListState.layoutInfo
    }
    private val firstVisibleIndex = derivedStateOf {
        lazyListState.firstVisibleItemIndex
    }
    private val firstVisibleOffset = derivedStateOf {
        lazyListState.firstVisibleItemScrollOffset
    }
    private val firstVisibleItem = derivedStateOf {
        layoutInfo.value.visibleItemsInfo.firstOrNull()
    }
    private val firstItemIndex = derivedStateOf {
        // Falls back to 0 when no items are visible, which cannot be told apart from item 0 being
        // first.
        firstVisibleItem.value?.index ?: 0
    }
    /**
     * Positive when the first visible index has moved past the recorded one: recorded 3 and
     * current 5 gives 2.
     */
    private val startDistance = derivedStateOf {
        firstVisibleIndex.value - scrollTracker.width
    }
    private val endDistance = derivedStateOf {
        firstVisibleOffset.value - scrollTracker.height
    }
    /**
     * The index difference decides first, and the offset decides only when the indices match:
     * recorded (3, 40) and current (3, 10) gives -1, while identical values give 0.
     */
    private val scrollDirection = derivedStateOf {
        when {
            startDistance.value > 0 -> 1
            startDistance.value < 0 -> -1
            endDistance.value > 0 -> 1
            endDistance.value < 0 -> -1
            //stable
            else -> 0
        }
    }

    /**
     * Overwrites the snapshot, so later direction reads compare against this position.
     */
    fun recordScrollPosition() {
        scrollTracker.width = firstVisibleIndex.value
        scrollTracker.height = firstVisibleOffset.value
    }

    fun getFirstVisibleIndex(): Int = firstVisibleIndex.value
    fun getStartDistance(): Int = startDistance.value
    fun getFirstVisibleOffset(): Int = firstVisibleOffset.value
    fun getEndDistance(): Int = endDistance.value

    fun getFirstVisibleItem(): LazyListItemInfo? = firstVisibleItem.value
    fun getFirstItemIndex(): Int = firstItemIndex.value
    /**
     * Returns 0 both for an empty list and when item 0 is the last visible one.
     */
    fun getLastVisibleIndex(): Int = layoutInfo.value.visibleItemsInfo.lastOrNull()?.index ?: 0

    fun getLayoutInfo(): LazyListLayoutInfo = layoutInfo.value

    fun getScrollTracker() = scrollTracker
    fun getScrollDirection(): Int = scrollDirection.value

    /**
     * The && terms bind before ||, so this is true when direction is 1, or when the list is
     * stationary at index 0 with offset 0.
     */
    fun isAtStart() = getScrollDirection() >= 1 || getScrollDirection() == 0 && getFirstVisibleIndex() == 0 && getFirstVisibleOffset() == 0
}
