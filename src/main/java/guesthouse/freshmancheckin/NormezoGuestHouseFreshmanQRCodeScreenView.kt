/*
 * A Compose-hosted screen shows a check-in QR code below a top bar with a title and a back button.
 * Its owner drives it by assigning the public fields. Each field is backed by mutableStateOf, so
 * an assignment recomposes the content set up in init. The body shows the QR image, a loading
 * spinner or a message about the check-in period, and an alert dialog is composed after the screen
 * while its handler is visible. Back taps go only to the onBackButtonClicked callback.
 */
package guesthouse.freshmancheckin

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.core.AppDimens
import app.ui.compose.alertFromHandler
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.NavigationBackButton
import app.ui.compose.QRCodeImage
import app.events.QrCode
import app.compose.extensions.drawColoredShadow
import nl.fentevex.base.screens.base.ComposeHostScreen
import resources.R
import ui.theme.AppTheme
import app.core.AlertHandler
import app.core.Dimens
import app.ui.compose.BackButton

/**
 * All content lives in composeView, which comes from ComposeHostScreen, and the fields below are
 * read during composition.
 */
class NormezoGuestHouseFreshmanQRCodeScreenView (
    context: Context,
    lifecycleOwner: LifecycleOwner,
) : ComposeHostScreen(
    context = context, lifecycleOwner = lifecycleOwner
) {

    var showBackButton : Boolean by mutableStateOf(true)
    var refreshing: Boolean by mutableStateOf(false)
    var loadingQRCode: Boolean by mutableStateOf(false)
    /**
     * When this is null no alert is composed. When it is set, its dialog appears only while its
     * isVisible flag is true.
     */
    var alertHandler by mutableStateOf<AlertHandler?>(value = null)
    var title: String by mutableStateOf("")
    /**
     * Only the nested qrCode value is drawn. A null object and a null inner value both fall
     * through to the spinner branch.
     */
    var qrCode by mutableStateOf<QrCode?>(value = null)
    var checkInPeriodOngoing: Boolean by mutableStateOf(false)
    var checkInPeriodExpired: Boolean by mutableStateOf(false)

    /**
     * This is called from the top bar's back button. The default does nothing, so back taps have
     * no effect until the owner assigns it.
     */
    var onBackButtonClicked: () -> Unit = {}

    init {
        composeView.apply {
            // MATCH_PARENT in both directions makes the compose view fill whichever parent it is
            // attached to.
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        setupView(composeView)
        // Both calls run inside provideTheme, and the alert is composed after the screen content.
        composeView.setContent {
            provideTheme {
                renderContent()
                handleAlert()
            }
        }
    }

    @Composable
    private fun renderContent() {
        Box(modifier = Modifier.fillMaxSize()){
            Column(
                modifier = Modifier.fillMaxSize()){
                renderTopBar()
                renderQRCodeView()
            }
        }
    }

    @Composable
    private fun handleAlert() {
        // The dialog appears only while isVisible is true. It is checked again whenever
        // this recomposes.
        alertHandler?.let {
            if (it.isVisible) {
                alertFromHandler(it)
            }
        }
    }

    @Composable
    private fun renderQRCodeView(){
        // fillMaxWidth plus aspectRatio(1F) makes a square as wide as the screen, and the padding
        // is then taken from inside it. For example, a 360dp width gives a 360dp square, and the
        // card shrinks by the padding on each side. The card stays square only if the horizontal
        // and vertical paddings are equal.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1F)
                .padding(horizontal = Dimens.screenPaddingHorizontal, vertical = Dimens.screenPaddingVertical)
                .drawColoredShadow(alpha = 0.05F, borderRadius = 8.dp, offsetY = 2.dp, shadowRadius = 10.dp)
                .background(Color.White, RoundedCornerShape(8.dp))
            ) {
            // Ongoing takes precedence. When it is false, checkInPeriodExpired picks the
            // message, and both false reads as "not started".
            if (checkInPeriodOngoing) {
                qrCode?.qrCode?.let {
                    QRCodeImage(it, Modifier.fillMaxSize())
                } ?: run {
                    // No QR code yet: show a spinner while it is being loaded
                    if(loadingQRCode) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = AppTheme.colors.primary
                        )
                    }
                }
            } else {
                // Check-in period is either over or has not started yet
                val resourceId = if(checkInPeriodExpired) { R.string.check_in_period_expired } else { R.string.check_in_period_not_started }
                Text(
                    text = stringResource(resourceId),
                    modifier = Modifier.align(Alignment.Center).padding(25.dp),
                    color = AppTheme.colors.subtitle,
                    textAlign = TextAlign.Center,
                    style = AppTheme.typography.body)
            }
        }
    }

    @Composable
    private fun renderTopBar() {
        // A long title is cut to one line and ends with an ellipsis.
        topAppBarAndStatusBar(
            modifier = Modifier.fillMaxWidth(),
            title = {
                Text(
                    text = title,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            },
            navigationIcon = {
                BackButton(onClick = { onBackButtonClicked.invoke() })
            }
        )
    }
}
