package app.ui.compose

import androidx.compose.runtime.Composable
import j0.W_2

object TopAppBarLambdas {
    /**
     * Every lambda here renders nothing; callers share these same instances.
     */
    val topAppBarEmptyLambda: @Composable () -> Unit = {
    }

    val topAppBarTitleLambda: @Composable W_2.() -> Unit = {
    }

    val topAppBarNavigationLambda: @Composable () -> Unit = {
    }

    val topAppBarActionLambda: @Composable W_2.() -> Unit = {
    }

    val topAppBarBodyLambda: @Composable () -> Unit = {
    }

    val topAppBarTrailingLambda: @Composable W_2.() -> Unit = {
    }

    val topAppBarSearchLambda: @Composable () -> Unit = {
    }

    val topAppBarMenuLambda: @Composable W_2.() -> Unit = {
    }
}
