/*
 * Shows a full-screen splash built with Compose: a centred column with an image, a title, a
 * subtitle and a spinning progress indicator, all on the theme's background colour and primary
 * text colour. The content is set once in the initializer. The only part that changes afterwards
 * is an optional alert dialog, drawn over the column whenever a handler is assigned and reports
 * itself visible.
 */
package app.priviria.splash

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.main.Icons
import app.main.StringIds
import app.core.AlertDialog
import app.ui.compose.alertFromHandler
import app.ui.compose.verticalSpacer
import app.compose.extensions.WithTextColor
import ui.theme.AppTheme
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.BaseTheme

class PriviRiaSplashScreenView(context: Context, lifecycleOwner: LifecycleOwner): ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Keeping the handler in Compose state means assigning `alertHandler` from outside makes the
     * content composed in `init` read the new value and redraw. Setting it to null removes the
     * dialog.
     */
    private val alertHandlerState = mutableStateOf<AlertDialog?>(null)

    /**
     * Public entry point for showing or clearing the dialog; both the getter and the setter go
     * straight to `alertHandlerState`, so this property adds no state of its own.
     */
    var alertHandler: AlertDialog?
        get() = alertHandlerState.value
        set(value) { alertHandlerState.value = value }

    init {
        // Match-parent layout params in both directions so the column's `fillMaxSize` can cover
        // the whole host.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)
        composeView.setContent {
            BaseTheme {
                WithTextColor(AppTheme.colors.primary) {
                    // The horizontal padding of 50 dp narrows the text, so long centred titles
                    // wrap inside it.
                    Column(modifier = Modifier
                        .fillMaxSize()
                        .background(AppTheme.colors.background)
                        .padding(horizontal = 50.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(painter = painterResource(Icons.job_market_splash),
                            contentDescription = null
                        )
                        verticalSpacer(72.dp)
                        Text(text = stringResource(StringIds.job_market_splash_title),
                             style = AppTheme.typography.title,
                             textAlign = TextAlign.Center
                        )
                        verticalSpacer(12.dp)
                        Text(text = stringResource(StringIds.job_market_splash_subtitle),
                            style = AppTheme.typography.subtitle,
                            textAlign = TextAlign.Center
                        )
                        verticalSpacer(72.dp)
                        CircularProgressIndicator(color = AppTheme.colors.primary)
                    }
                    // The dialog is composed after the column inside the same theme scope, so it
                    // picks up the same text colour. A null handler or one that is not visible
                    // draws nothing.
                    if (alertHandler?.isVisible() == true) {
                        alertFromHandler(alertHandler!!)
                    }
                }
            }
        }
    }
}
