/*
 * Hosts a Compose QR-scanning screen inside a view. It draws a black column with a top bar and,
 * once camera permission is accepted, a camera preview, with a loader overlay and an optional
 * alert. Callers drive it by setting observable properties, and the camera-related ones combine
 * into shouldPauseCamera, which is passed to the camera view. Scans and camera errors come back
 * through onFoundQRCode and onCameraError.
 */
package app.qrscan

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.ui.compose.CameraErrorType
import app.ui.compose.QRScanCameraView
import app.ui.compose.NavigationCloseButton
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.topAppBarAndStatusBar
import ui.theme.provideTheme
import com.google.zxing.Result
import nl.fentevex.base.screens.base.ComposeHostScreen

class BaseQRCodeScannerScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
) : ComposeHostScreen(context, lifecycleOwner) {

    var showBackButton: Boolean by mutableStateOf(true)
    var loadingInOverlay: Boolean by mutableStateOf(false)

    var alertHandler: AlertDialog? by mutableStateOf(null)
    var title: String by mutableStateOf("")

    var canStartCamera: Boolean by mutableStateOf(false)
    var cameraPermissionAccepted: Boolean by mutableStateOf(false)
    var cameraError: CameraErrorType? by mutableStateOf(null)
    var processingQRCode: Boolean by mutableStateOf(false)

    /**
     * Recomputed whenever any state it reads changes. For example, with canStartCamera and
     * permission both true, setting processingQRCode to true flips this to true and pauses
     * scanning while a result is handled.
     */
    val shouldPauseCamera: Boolean by derivedStateOf {
        !canStartCamera
                || !cameraPermissionAccepted
                || cameraError != null
                || processingQRCode
                || loadingInOverlay
                || alertHandler?.isVisible == true
    }

    init {
        // The hosted view fills its parent in both directions before content is set.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                renderContent()
                animatedLoaderOverlay(loadingInOverlay)
                renderAlert()
            }
        }
    }

    /**
     * These callbacks default to no-ops, so events arriving before a caller assigns them are
     * dropped. They are read only when an event fires.
     */
    var onCloseButtonClicked: () -> Unit = { }
    var onFoundQRCode: (Result) -> Unit = { }
    var onCameraError: (CameraErrorType)->Unit = { }

    @Composable
    private fun renderContent() {
        Column(
            modifier = Modifier.fillMaxSize().background(Color.Black)
        ) {
            renderTopBar()
            renderQRScanCamera()
        }
    }

    @Composable
    private fun renderAlert() {
        // The alert is composed only while visible. A visible alert also pauses the camera through
        // shouldPauseCamera.
        alertHandler?.takeIf { it.isVisible }?.also { alertFromHandler(it) }
    }

    @Composable
    private fun renderQRScanCamera() {
        // Without permission no camera view is composed at all, leaving only the top bar on black.
        if (cameraPermissionAccepted) {
            QRScanCameraView(shouldPauseCamera, ::onQRCodeFound, ::onCameraErrorReported)
        }
    }

    private fun onCameraErrorReported(error: CameraErrorType) {
        // The error is stored before the callback, so the camera is already paused when it runs.
        // It stays paused until the caller clears cameraError.
        cameraError = error
        onCameraError(error)
    }

    private fun onQRCodeFound(result: Result) {
        onFoundQRCode(result)
    }

    @Composable
    private fun renderTopBar() {
        topAppBarAndStatusBar(
            modifier = Modifier.fillMaxWidth(),
            navigationIcon = {
                NavigationCloseButton { onCloseButtonClicked() }
            },
            title = { Text(title) }
        )
    }
}
