/*
 * Hosts a Compose form screen inside a view-based screen: the constructor installs the content
 * once, and callers then drive it by setting the public fields. The content is a top bar with a
 * back button, then a scrolling column where the form fields and the submit button fade in
 * together when contentVisible becomes true. The submit button's enabled state follows formReady.
 * The sheets, the dialogs, the loader overlay and an optional alert are emitted after the column.
 * Both click handlers read their lambda fields at click time, so the handlers can be replaced
 * after construction.
 */
package app.forms

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.footerButton
import app.compose.extensions.paddingBottomImeComparedToWindow
import app.core.AlertDialog
import app.core.AppDimens
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.backButton
import app.ui.compose.FormViewModelDialogs
import app.ui.compose.FormViewModelSheets
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.NavigationBackButton
import app.ui.compose.clearFocusIfKeyboardCloses
import app.ui.compose.topAppBarAndStatusBar
import ui.theme.AppTheme
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.ui.compose.animatedLoaderOverlay

/**
 * The constructor title seeds navigationTitle, and formHandler supplies the validity check, the
 * photo loading flag and the field content.
 */
class FormScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    defaultNavigationTitle: String,
    private val formHandler: FormViewModel,
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Starts false, so neither the fields nor the submit button appear until a caller sets it, and
     * both fade in and out together.
     */
    var contentVisible by mutableStateOf(false)
    /**
     * Combined with the handler's photo loading flag, and either one being true shows the loader
     * overlay.
     */
    var loading by mutableStateOf(false)
    var submitButtonText: String by mutableStateOf("")
    /**
     * Recomputed only when snapshot state read inside getIsFormValid() changes. The submit button is
     * enabled only while this is true.
     */
    val formReady by derivedStateOf { formHandler.getIsFormValid() }
    /**
     * Reassigned during composition to the remembered state, so after the first composition this
     * field refers to the same state that the column and the top bar use.
     */
    var scrollState = ScrollState(0)
    /**
     * Null means no alert, and a non-null handler is drawn only while its isVisible() returns
     * true.
     */
    var alertHandler: AlertDialog? by mutableStateOf(null)
    var navigationTitle: String by mutableStateOf(defaultNavigationTitle)

    /**
     * These are plain fields, not snapshot state, so assigning them triggers no recomposition, but
     * the remembered click lambdas read them at click time.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onSubmitButtonClicked: () -> Unit = {}

    init {
        // Fills the parent in both dimensions.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)

        composeView.setContent {
            provideTheme {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    scrollState = rememberScrollState()

                    // The top bar receives the same scroll state as the scrolling column below it.
                    AppBarAndStatusBar(title = { Text(navigationTitle) }, scrollState = scrollState)

                    // weight(1f) gives this column the height left under the top bar inside the
                    // outer column.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1f)
                            .background(AppTheme.colors.background)
                            .paddingBottomImeComparedToWindow()
                            .verticalScroll(scrollState),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AnimatedVisibility(
                            visible = contentVisible,
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            FormView()
                        }

                        AnimatedVisibility(
                            visible = contentVisible,
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            // Keyed on this screen instance, so the same lambda survives
                            // recomposition, and because it calls onSubmitButtonClicked only when
                            // clicked, a handler assigned after setup is still the one invoked.
                            val onButtonClick = remember(this@FormScreenView) { { this@FormScreenView.onSubmitButtonClicked() } }

                            ZMButton(
                                onClick = onButtonClick,
                                modifier = Modifier.footerButton(),
                                enabled = formReady
                            ) {
                                Text(text = submitButtonText)
                            }
                        }
                    }
                }

                    clearFocusIfKeyboardCloses()

                    FormViewModelSheets(formHandler)

                    // Overlays
                    val showLoader = remember { derivedStateOf { loading || formHandler.getIsPhotoLoading() } }
                    // The derived state changes only when the combined value flips, so
                    // recomposition follows that flip. For example, loading false with photo
                    // loading true gives true and shows the overlay, while later changes that keep
                    // the value true cause no recomposition.
                    animatedLoaderOverlay(showLoader.value)

                    // The == true check also rejects a null handler, so the !! below only runs
                    // after a non-null value was read.
                    if (alertHandler?.isVisible() == true) {
                        alertFromHandler(alertHandler!!)
                    }

                    FormViewModelDialogs(formHandler)
            }
        }
    }

    @Composable
    private fun AppBarAndStatusBar(modifier: Modifier = Modifier, title: @Composable () -> Unit, scrollState: ScrollState) {
        // The back lambda is remembered the same way as the submit lambda, so reassigning
        // onBackButtonClicked takes effect without recomposition.
        topAppBarAndStatusBar(
            modifier = modifier,
            title = title,
            navigationIcon = {
                val onBackButtonClick = remember(this@FormScreenView) { { this@FormScreenView.onBackButtonClicked() } }

                NavigationBackButton(onClick = onBackButtonClick)
            }
        )
    }

    @Composable
    private fun FormView(modifier: Modifier = Modifier) {
        showFormFieldsView(
            modifier = modifier
                .fillMaxWidth()
                .background(AppTheme.colors.background)
                .padding(
                    horizontal = AppDimens.horizontalPadding,
                    vertical = AppDimens.verticalSpacing
                ),
            formHandler = formHandler
        )

        // Adds vertical space below the fields, before the submit button that follows in the
        // scrolling column.
        Spacer(Modifier.height(AppDimens.verticalSpacing))
    }
}
