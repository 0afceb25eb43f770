package app.screens2

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.topAppBarAndStatusBar
import ui.theme.AppTheme
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.ui.compose.AnimatedLoaderOverlay

/**
 * This class is a basic screen layout with an animated loading indicator.
 * You can also show an alert using this.
 */
class LoaderScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(
    context,
    lifecycleOwner
) {

    /**
     * Compose state, so changing it redraws the loader overlay.
     */
    private val loading = mutableStateOf(false)
    /**
     * A null value means no alert. Setting it is how an alert gets shown or hidden.
     */
    private val alertHandler = mutableStateOf<AlertDialog?>(null)

    /*
     * Returns possible alert handler
     */
    fun getAlertHandler(): AlertDialog? = alertHandler.value

    /*
     * Sets the alert handler (null = hidden)
     */
    fun setAlertHandler(p: AlertDialog?) {
        alertHandler.value = p
    }

    /*
     * Set loading indicator visible / invisible
     */
    fun setLoading(loading: Boolean) {
        this.loading.value = loading
    }

    /*
     * Returns if loading indicator is visible
     */
    fun isLoading(): Boolean = loading.value

    /**
     * Layout params are set before the content, so the compose view fills its parent from the
     * first layout.
     */
    init {
        // Make composeView fill entire screen
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        setupView(composeView)

        // The content reads isLoading() and alertHandler inside the composition. That way
        // setLoading and setAlertHandler redraw it.
        composeView.setContent {
            AppTheme {
                Column(
                    modifier = Modifier.fillMaxSize()
                ) {
                    topAppBarAndStatusBar()

                    // Show the overlay & loader.
                    AnimatedLoaderOverlay(isLoading(), Color.White)
                }

                // Show an alert if this screen has one
                alertHandler.value?.let {
                    // A stored alert is only drawn while it also reports itself visible.
                    if (it.isVisible) {
                        alertFromHandler(it)
                    }
                }
            }
        }
    }
}
