/*
 * Hosts a Compose form inside a view-based screen, where a caller edits one introduction text and
 * reacts to submit and back clicks. Every field except the two callbacks is Compose state, so when
 * a controller sets loadingInOverlay, alertHandler or introduction, the content recomposes with
 * the new values. Typing writes introduction and sets formChanged. The callbacks start as no-ops
 * and are read only when a click happens, so they can be assigned after construction.
 */
package app.mivotix

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.core.AppDimens
import app.compose.extensions.footerButton
import app.resources.R
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import app.ui.compose.formTextField
import app.ui.compose.labeledField
import app.ui.compose.topAppBarAndStatusBar
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme

/**
 * View for editing a profile of an normezo.
 */
class MivoTixEditScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(context, lifecycleOwner) {
    /**
     * Passed to animatedLoaderOverlay on each recomposition, so setting it to true shows the
     * loader without any other call.
     */
    var loadingInOverlay: Boolean by mutableStateOf(false)
    /**
     * An alert is drawn only while this is non-null and its isVisible is true; a null value shows
     * nothing.
     */
    var alertHandler: AlertDialog? by mutableStateOf(null)

    // the introduction of the profile.
    var introduction: TextFieldValue by mutableStateOf(TextFieldValue())

    // whether the form has been changed.
    var formChanged: Boolean by mutableStateOf(false)

    // Callback wat moet worden uitgevoerd
    var onSubmitButtonClicked: () -> Unit = { }

    // Callback called when back button clicked.
    var onBackButtonClicked: () -> Unit = { }

    /**
     * The click lambda calls onSubmitButtonClicked at click time, so a callback assigned after the
     * content was set is still the one that runs.
     */
    @Composable
    private fun renderFooter() {
        val modifiers = Modifier.footerButton()

        ZMButton(
            modifier = modifiers,
            onClick = { onSubmitButtonClicked() },
            content = MivoTixEditComposables.buttonComposable
        )
    }

    /**
     * The layout params are set before setupView and setContent, so the compose view fills its
     * parent in both directions.
     */
    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setupView(composeView)

        composeView.setContent {
            AppTheme {
                Column {
                    // top bar with back button
                    topAppBarAndStatusBar(
                        title = {
                            MivoTixEditComposables.iconComposable()
                        },
                        actions = {
                            backButton { onBackButtonClicked() }
                        }
                    )
                    // weight(1f) gives this column the height left after the top bar and the
                    // footer. Only the form scrolls, and the footer stays at the bottom.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(AppTheme.colors.background)
                            .verticalScroll(rememberScrollState())
                            .padding(
                                horizontal = AppDimens.padding(),
                                vertical = AppDimens.spacing()
                            )
                    ) {
                        labeledField(
                            labelText = stringResource(R.string.introduction_label)
                        ) {
                            // Any edit sets formChanged to true, even one that restores the
                            // original text. The field is at least 130 dp high even when it is
                            // empty.
                            formTextField(
                                modifier = Modifier.heightIn(min = 130.dp),
                                textFieldValue = introduction,
                                onValueChange = {
                                    introduction = it
                                    formChanged = true
                                },
                                capitalization = KeyboardCapitalization.Sentences
                            )
                        }
                    }

                    renderFooter()
                }

                animatedLoaderOverlay(loadingInOverlay)

                // For a null handler the comparison is false, so the !! below only runs after a
                // non-null read.
                if (alertHandler?.isVisible == true) {
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }
}
