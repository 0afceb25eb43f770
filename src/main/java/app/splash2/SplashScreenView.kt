/*
 * Shows the splash composables in a view host: on creation the compose view is sized to match its
 * parent, handed to setupView, then given the splash body as content.
 */
package app.splash2

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import nl.fentevex.base.screens.base.ComposeHostScreen

class SplashScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(context, lifecycleOwner) {

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)
        composeView.setContent(SplashComposables.bodyContent)
    }

    companion object {
        const val baseFlags = ComposeHostScreen.DEFAULT_SPACING
    }
}
