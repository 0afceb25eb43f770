/*
 * Holds eight composable lambdas that emit nothing, four of them with a RowScope receiver. Because
 * they are stored vals, each reference returns the same instance.
 */
package app.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope

object TopAppBarLambdas {
    /**
     * Fits plain composable slots; the RowScope variants fit slots with a row receiver.
     */
    val topAppBarEmptyLambda: @Composable () -> Unit = {
    }

    val topAppBarTitleLambda: @Composable RowScope.() -> Unit = {
    }

    val topAppBarNavigationLambda: @Composable () -> Unit = {
    }

    val topAppBarActionLambda: @Composable RowScope.() -> Unit = {
    }

    val topAppBarBodyLambda: @Composable () -> Unit = {
    }

    val topAppBarTrailingLambda: @Composable RowScope.() -> Unit = {
    }

    val topAppBarSearchLambda: @Composable () -> Unit = {
    }

    val topAppBarMenuLambda: @Composable RowScope.() -> Unit = {
    }
}
