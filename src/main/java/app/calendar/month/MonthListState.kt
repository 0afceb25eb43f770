/*
 * Keeps a lazy list's scroll position and a MonthState in step, treating list item index n as the
 * month n months after baseMonth. Changes to visibleMonth scroll the list, while the month at the
 * first visible item, passed through withListState, is reported back through updateMonth.
 */
package app.calendar.month

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import app.calendar.state.MonthState
import app.calendar.withListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.time.YearMonth
import java.time.temporal.ChronoUnit

class MonthListState(
    private val coroutineScope: CoroutineScope,
    private val monthState: MonthState,
    private val listState: LazyListState,
) {

    /**
     * Recomputed only when the first visible index changes; with baseMonth January, index 3 gives
     * April.
     */
    private val currentMonth by derivedStateOf { monthAtOffset(listState.firstVisibleItemIndex) }

    init {
        snapshotFlow { monthState.visibleMonth }.onEach {
            scrollToMonth(it)
        }.launchIn(coroutineScope)

        withListState(listState, snapshotFlow { currentMonth }).onEach {
            monthState.updateMonth(it)
        }.launchIn(coroutineScope)
    }

    private fun scrollToMonth(month: YearMonth) {
        // Returns early when the list already shows this month, so no animated scroll is started
        // for it.
        if (month == currentMonth) {
            return
        }
        coroutineScope.launch {
            // The target index is the whole months from baseMonth to month; base January and
            // target March of the same year give index 2.
            listState.animateScrollToItem(
                index = ChronoUnit.MONTHS.between(monthState.baseMonth, month).toInt(),
            )
        }
    }

    /**
     * Equality and hashCode use only monthState and listState; the coroutine scope is ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (MonthListState::class.java != other?.javaClass) return false
        other as MonthListState
        if (monthState != other.monthState) return false
        if (listState != other.listState) return false
        return true
    }

    fun monthAtOffset(offset: Int): YearMonth = monthState.baseMonth.plusMonths(offset.toLong())

    override fun hashCode(): Int = monthState.hashCode() * 31 + listState.hashCode()
}
