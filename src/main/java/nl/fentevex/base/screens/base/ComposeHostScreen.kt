/*
 * Screen container that builds one ComposeView for subclasses, created lazily on first access of
 * composeView. The view disposes its composition when the given lifecycle owner is destroyed, and
 * it does not consume window insets, so they still reach other views.
 */
package nl.fentevex.base.screens.base

import android.content.Context
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.LifecycleOwner
import androidx.compose.foundation.layout.consumeWindowInsets

abstract class ComposeHostScreen(
    context: Context, lifecycleOwner: LifecycleOwner
) : BaseScreenContainer(context) {

    companion object {
        private fun createComposeView(context: Context, lifecycleOwner: LifecycleOwner): ComposeView {
            return ComposeView(context).apply {
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnLifecycleDestroyed(lifecycleOwner)
                )
                consumeWindowInsets = false
            }
        }
    }

    /**
     * Exposing the Lazy lets code check isInitialized() without building the view.
     */
    val composeViewLazyDelegate: Lazy<ComposeView> = lazy {
        createComposeView(context, lifecycleOwner)
    }
    val composeView: ComposeView by composeViewLazyDelegate
}
