/*
 * Holds shared composable lambdas for the member detail screen: a swipe-refresh indicator with
 * scaling enabled, and the text for the primary and secondary action buttons, read from string
 * resources.
 */
package app.member

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import app.main.StringIds
import com.google.accompanist.swiperefresh.SwipeRefreshIndicator
import com.google.accompanist.swiperefresh.SwipeRefreshState

object MemberDetailComposables {
	/**
	 * Passes the caller's trigger distance straight through, and scale = true makes the indicator
	 * scale in as it is pulled.
	 */
	val RefreshIndicator: @Composable (SwipeRefreshState, Dp) -> Unit = { state, refreshTriggerDistance ->
        SwipeRefreshIndicator(state, refreshTriggerDistance, scale = true)
	}
	
	val PrimaryActionButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringIds.memberPrimaryAction))
	}
	
	val SecondaryActionButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(StringIds.memberSecondaryAction))
	}
	
}
