/*
 * Rates a list of suggested font sizes: VALID when it is non-empty, every size is in sp and the
 * values are already ascending, otherwise INVALID.
 */
package app.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.TextUnit

enum class SuggestedFontSizesStatus {
    VALID,
    INVALID,
    UNKNOWN
    ;

    companion object {
        val List<TextUnit>.rememberSuggestedFontSizesStatus: SuggestedFontSizesStatus
            @Composable
            @NonRestartableComposable
            get() = remember(this) { statusOf() }

        fun List<TextUnit>.statusOf(): SuggestedFontSizesStatus {
            // The sorted copy must equal the list itself: [12.sp, 14.sp] passes, [14.sp, 12.sp]
            // fails.
            return if(
                isNotEmpty()
                        && all { it.isSp }
                        && sortedBy { it.value } == this
            ) {
                SuggestedFontSizesStatus.VALID
            } else {
                SuggestedFontSizesStatus.INVALID
            }
        }
    }
}
