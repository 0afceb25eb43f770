/*
 * Builds a Material bottom-sheet dialog that hosts Compose content, plus two small composables for
 * a drag-handle pill and an icon-and-title row. showBottomSheetDialog creates the dialog once per
 * host view and density. It places a ComposeView inside it that is linked to the caller's
 * composition, and copies the host's lifecycle, ViewModel-store and saved-state owners onto that
 * view. It then forces the sheet fully expanded. A DisposableEffect shows the dialog, and its
 * DialogDisposer dismisses the dialog and disposes the view's composition when the call leaves
 * composition or a new dialog replaces the old one.
 */
package app.ui.compose

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.google.android.material.bottomsheet.BottomSheetBehavior

@Composable
fun drawHandleBar() {
    // The outer box spans the full width with 10dp above and below, and centres a 24 by 3dp grey
    // pill.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        Box(modifier = Modifier.width(24.dp).height(3.dp).background(
            color = Color(0xFFA1A1A1),
            shape = CircleShape
        ))
    }
}

@Composable
fun drawRow(@DrawableRes iconId: Int, @StringRes titleId: Int, onClick:() -> Unit) {
    // Because clickable comes before padding in the modifier chain, the touch area includes the
    // 20dp and 16dp padding.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so only the title text is exposed to accessibility
        // services.
        Image(painter = painterResource(id = iconId), contentDescription = null)
        Spacer(modifier = Modifier.width(20.dp))
        Text(stringResource(id = titleId), style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp))
    }
}

/**
 * A dialog that shows the [content] as a bottom-sheet.
 *
 * @param onDismissRequest called when the user request to dismiss the dialog
 */
@Composable
fun showBottomSheetDialog(
    onCreated: (dialog: EdgeToEdgeBottomSheetDialog) -> Unit = {},
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    val density = LocalDensity.current
    val parentComposition = rememberCompositionContext()
    // The ComposeView's setContent lambda is created only once, so it reads content through this
    // state to pick up the newest lambda on later recompositions.
    val currentContent by rememberUpdatedState(content)
    // This is assigned only inside the remember block, and it is read only in the DisposableEffect
    // block, which reruns only when that remember block has produced a new dialog.
    lateinit var dialogLayout: ComposeView

    // A new dialog and layout are built only when the view or density changes.
    // DisposableEffect(dialog) then disposes the old pair.
    val dialog = remember(view, density) {
        EdgeToEdgeBottomSheetDialog(view.context).apply {
            dialogLayout = ComposeView(view.context)
            // Compose the dialog content as a child of the caller's composition
            dialogLayout.setParentCompositionContext(parentComposition)
            dialogLayout.setContent { currentContent() }
            // The content composition is released when the layout is detached from the dialog
            // window, and DialogDisposer also disposes it explicitly.
            dialogLayout.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
            setContentView(dialogLayout)
            // These owners must be on the view before show() attaches it, because a ComposeView
            // fails to attach without a view-tree lifecycle owner.
            dialogLayout.setViewTreeLifecycleOwner(view.findViewTreeLifecycleOwner())
            dialogLayout.setViewTreeViewModelStoreOwner(view.findViewTreeViewModelStoreOwner())
            dialogLayout.setViewTreeSavedStateRegistryOwner(view.findViewTreeSavedStateRegistryOwner())
            // This listener runs on every dismissal, including the dismiss() made by
            // DialogDisposer.
            setOnDismissListener { onDismissRequest() }

            // 关键：强制全展开，隐藏半展开状态
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // When the user drags down from expanded, the sheet goes straight to hidden, with no
            // collapsed stop in between.
            behavior.skipCollapsed = true // 避免从全展开滑到半展开
            // This runs once per created dialog, after all settings above, so the caller can
            // adjust it further.
            onCreated(this)
        }
    }

    // The dialog is shown when the effect enters composition, and the returned DialogDisposer
    // undoes this.
    DisposableEffect(dialog) {
        dialog.show()
        DialogDisposer(dialog, dialogLayout)
    }
}
