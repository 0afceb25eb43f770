/*
 * Renders the group-detail screen shell. The top app bar shows a title that is cut to one line, a
 * back button and an info button. The footer holds a destructive-styled leave-group button, and a
 * loader overlay sits on top. Title and overlay visibility are Compose state, so assigning them
 * from outside recomposes the view. The three click callbacks are plain mutable lambdas that
 * owners replace after construction. Each one is a no-op until it is set, and the composables call
 * it through a wrapper lambda, so the current value is the one invoked.
 */
package app.splitbill.group

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.LifecycleOwner
import app.screens.base.BaseTabbedScreenView
import app.ui.compose.ZMButton
import app.ui.compose.ZMButtonDefaults
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.NavigationBackButton
import app.ui.compose.NavigationInfoButton
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.compose.extensions.footerButton
import app.splitbill.group.ButtonComposables
import app.ui.compose.animatedLoaderOverlay

class SplitBillGroupDetailScreenView(context: Context, lifecycleOwner: LifecycleOwner) : BaseTabbedScreenView(context, lifecycleOwner, 0) {
    var title by mutableStateOf("")
    var loadingOverlay by mutableStateOf(false)

    var onBackButtonClicked = {}
    var onTermsLinkClicked = {}

    var onLeaveGroupClicked = {}

    @Composable
    override fun renderBody() {
        // shadowAlpha 0f hides the bar's part shadow.
        topAppBarAndStatusBarWithPartShadow(
                title = { Text(text = title, overflow = TextOverflow.Ellipsis, maxLines = 1) },
                navigationIcon = { NavigationBackButton(onClick = { onBackButtonClicked() }) },
                actions = { NavigationInfoButton(onClick = { onTermsLinkClicked() }) },
                shadowAlpha = 0f
        )
    }

    @Composable
    override fun renderFooter() {
        // The destructive colors set the leave action apart from neutral buttons, and its label
        // comes from ButtonComposables.
        val buttonColors = ZMButtonDefaults.destructiveButtonColors()
        ZMButton(
            onClick = { onLeaveGroupClicked() },
            modifier = Modifier.footerButton(),
            content = ButtonComposables.buttonContent,
            colors = buttonColors,
        )
    }

    @Composable
    override fun BoxScope.renderOverlays() {
        // The overlay shows while loadingOverlay is true and hides when it is set back to false.
        animatedLoaderOverlay(loadingOverlay)
    }
}
