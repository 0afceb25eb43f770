package app.ui.compose

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.ComposeView

/**
 * The result for a disposable effect: dismisses the [dialog] and disposes the composition
 * of its [dialogLayout].
 */
internal class DialogDisposer(
    private val dialog: EdgeToEdgeBottomSheetDialog, private val dialogLayout: ComposeView
) : DisposableEffectResult {
    /**
     * Dismissing first removes the window. That dismiss also fires the dialog's dismiss listener.
     */
    override fun dispose() {
        dialog.dismiss()
        dialogLayout.disposeComposition()
    }
}
