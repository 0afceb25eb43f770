/*
 * Hosts the change-requests screen in a Compose view: a top bar with a back button above a list
 * driven by the view model, a busy overlay drawn over both, and an optional alert dialog. Alert
 * state is kept in Compose mutable state behind a plain property, so assigning alertHandler from
 * outside recomposes the screen. The back button only calls onBackButtonClicked, which the owner
 * must assign for it to do anything.
 */
package app.ixvario.changerequests

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import components.alertFromHandler
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.NavigationBackButton
import app.ui.compose.topAppBarAndStatusBar
import app.core.AlertDialog
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.main.StringIds
import ui.theme.provideTheme
import app.ui.compose.backButton

class IxvarioItemUserChangeRequestsScreenView(context: Context,
                                              lifecycleOwner: LifecycleOwner,
                                              val viewModel: IxvarioItemList) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Backing state read during composition; writing it triggers recomposition.
     */
    private val alertHandlerState = mutableStateOf<AlertDialog?>(null)
    /**
     * Null means no dialog; a non-null handler is drawn only while its isVisible is true.
     */
    var alertHandler : AlertDialog? get() { return alertHandlerState.value } set(value) { alertHandlerState.value = value}

    /**
     * Defaults to a no-op, so back presses are ignored until the owner replaces it.
     */
    var onBackButtonClicked : () -> Unit = {}

    init {
        // Makes the compose view fill its parent in both directions before content is set.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                // Box stacks its children in order, so the overlay declared after Content draws on
                // top of it.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    Content()

                    // Shown according to viewModel.isBusy.
                    AnimatedLoaderOverlay(viewModel.isBusy)
                }

                // The dialog is drawn outside the Box but still inside the theme.
                alertHandler?.let { alertHandler ->
                    if (alertHandler.isVisible)
                        alertFromHandler(alertHandler)
                }
            }
        }
    }

    @Composable
    fun Content() {
        // The app bar sits at the top and the list below it fills the remaining space.
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            topAppBarAndStatusBar(title = { Text(text = stringResource(StringIds.screenTitle)) }, navigationIcon = {
                backButton {
                    // The property is read at click time, so a later reassignment takes effect
                    // without recomposition.
                    onBackButtonClicked()
                }
            })

            ChangeRequestsList(modifier = Modifier.fillMaxSize(), viewModel = viewModel)
        }
    }
}
