/*
 * Hosts the themed splash composable in a ComposeHostScreen view: the compose view is sized to
 * fill its parent before setupView receives it, then gets the splash content wrapped in AppTheme.
 */
package app.splash

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import nl.fentevex.base.screens.base.ComposeHostScreen

internal class SplashScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(context, lifecycleOwner) {
    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        setupView(composeView)

        composeView.setContent(SplashComposables.previewContent)
    }
}
