/*
 * Shows a PDF under a top app bar with a back button and an optional share action, with a loading
 * spinner and an alert dialog layered on top. The state properties are backed by Compose state, so
 * setting them from outside redraws the parts of the screen that read them. The click handlers
 * call whatever lambda is stored at click time, so callers can swap the lambdas at any point. The
 * PDFView is built once and exposed, so callers load documents into it directly while Compose only
 * places it.
 */
package app.pdf

import ui.theme.provideTheme
import app.core.AlertDialog
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import com.github.barteksc.pdfviewer.PDFView
import app.ui.compose.topAppBarAndStatusBar
import components.alertFromHandler
import app.ui.compose.NavigationBackButton
import app.compose.extensions.conditional
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.backButton

class PdfViewerScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner
) : ComposeHostScreen(context, lifecycleOwner) {
    /**
     * Built once with the screen and returned by the AndroidView factory below, so recomposition
     * keeps this same instance and any document already loaded into it.
     */
    val pdfView = PDFView(context, null)

    /**
     * Each of these state-backed properties can be set from outside, and the composables that read
     * them are redrawn, for example the title Text or the spinner.
     */
    var title by mutableStateOf("")

    var loading by mutableStateOf(false)

    var shareButtonVisible by mutableStateOf(true)

    var tabBarVisible by mutableStateOf(false)

    var alertHandler: AlertDialog? by mutableStateOf(null)

    /**
     * Defaults to a no-op, so a click before a handler is assigned does nothing.
     */
    var onBackButtonClicked: () -> Unit = {}

    var onShareButtonClicked: () -> Unit = {}

    var onPdfLoadSuccess: () -> Unit = {}

    var onPdfLoadError: () -> Unit = {}

    init {
        // Sets the colour on the PDFView itself, apart from the theme background of the Box that
        // holds it.
        pdfView.setBackgroundColor(Color(0xFF525659).toArgb())

        // MATCH_PARENT on both axes makes the Compose host fill whatever container it is added to.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        setupView(composeView)

        composeView.setContent {
            provideTheme {
                Column(
                    modifier = Modifier.fillMaxSize()
                ) {
                    ZMTopAppBarAndStatusBar(
                        title = {
                            Text(
                                text = title,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        },
                        navigationIcon = {
                            backButton { onBackButtonClicked() }
                        },
                        actions = {
                            if (shareButtonVisible) {
                                // Built only while shareButtonVisible is true, so hiding it leaves
                                // no empty slot in the app bar.
                                IconButton(
                                    onClick = { onShareButtonClicked() }
                                ) {
                                    // With a null contentDescription, accessibility services get
                                    // no label for this button.
                                    Icon(
                                        imageVector = Icons.Default.Share,
                                        contentDescription = null
                                    )
                                }
                            }
                        }
                    )

                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(AppTheme.colors.background)
                    ) {
                        // The factory returns the existing pdfView instead of creating a view.
                        AndroidView(
                            factory = { pdfView },
                            modifier = Modifier
                                .fillMaxSize()
                                // Without a tab bar below, keep the PDF clear of the navigation bar
                                .conditional(!tabBarVisible) {
                                    navigationBarsPadding()
                                }
                        )

                        if (loading) {
                            // Declared after the AndroidView in the same Box, so it is drawn over
                            // the PDF, centred.
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center),
                                color = AppTheme.colors.primary
                            )
                        }
                    }
                }

                // A null handler and a hidden alert both skip the dialog; it is composed outside
                // the Column but still inside the theme.
                if (alertHandler?.isVisible == true) {
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }
}
