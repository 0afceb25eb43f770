/*
 * Builds the Compose UI for the activation success screen inside a host view: a full-screen themed
 * box holding one scrolling column, with a top bar showing the success title and logo, followed by
 * the success message and a login button. The button calls onLoginButtonClicked, which the owning
 * screen replaces; until then it calls noOp. The content is set once, in init, so every later
 * change must go through state or the callback property.
 */
package app.activateaccount

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.main.R
import app.ui.compose.AppBarLogo
import app.ui.compose.ZMButton
import app.ui.compose.clearFocusIfKeyboardCloses
import app.ui.compose.topAppBarAndStatusBar
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import nl.fentevex.base.screens.base.ComposeHostScreen
import androidx.compose.ui.res.stringResource
import ui.theme.AppTheme

class ActivateAccountSuccessScreenView(context: Context, lifecycleOwner: LifecycleOwner) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * The button reads this property at click time rather than capturing it at composition, so a
     * handler assigned after init still takes effect.
     */
    var onLoginButtonClicked: () -> Unit = { noOp() }

    init {
        // Fills the parent in both directions so the full-size box below has the whole area to
        // center and fill.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)

        composeView.setContent {
            provideTheme {

                // Remembered so the scroll position survives recomposition.
                val scrollState = rememberScrollState()
                clearFocusIfKeyboardCloses()

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(AppTheme.colors.background),
                    contentAlignment = Alignment.Center,
                ) {

                    // Scrolls so content that does not fit, for example while the keyboard is
                    // open, can still be reached, while the navigation bar and keyboard paddings
                    // keep it clear of those areas.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                            .navigationBarsPadding()
                            .imePadding(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The top bar sits inside the scrolling column, so it scrolls away with
                        // the message instead of staying pinned.
                        renderTopBar()
                        renderContentView()
                    }
                }
            }
        }
    }

    @Composable
    private fun renderContentView() {

        val keyboardController = LocalSoftwareKeyboardController.current

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Full width inside the 40 dp padding on every side, so the message wraps within that
            // margin.
            Text(
                stringResource(R.string.text_activate_success),
                modifier = Modifier
                    .fillMaxWidth(),
                style = AppTheme.typography.body
            )

            Spacer(Modifier.height(50.dp))

            // The label comes from ActivateAccountSuccessComposables, whose RowScope receiver fits
            // the button's content slot.
            ZMButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    onLoginButtonClicked.invoke()
                },
                content = ActivateAccountSuccessComposables.buttonLambda,
            )
        }
    }

    @Composable
    private fun renderTopBar() {
        // The bar background and its content color come from the theme.
        val primary = AppTheme.colors.topBar
        // Used as the content color for the title drawn over the top bar color.
        val onPrimary = AppTheme.colors.onPrimary

        // Paints the top bar color across the full width, so the area behind the logo matches the
        // app bar above it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppTheme.colors.topBar),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            topAppBarAndStatusBar(
                title = ActivateAccountSuccessComposables.contentLambda,
                backgroundColor = primary,
                contentColor = onPrimary
            )

            // Drawn under the app bar, on the same top bar background.
            AppBarLogo()

        }
    }

    /**
     * Default login click handler, does nothing
     */
    private fun noOp(){}
}
