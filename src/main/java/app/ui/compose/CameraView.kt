/*
 * Shows a CameraX back-camera preview in Compose and binds a caller-supplied use case alongside
 * it. Two remembered flags, one holding the negation of enabled and one tracking resume and pause
 * events, key a LaunchedEffect that fetches the process camera provider, checks for a back camera,
 * clears earlier bindings and binds preview plus use case to the current lifecycle owner. A
 * missing camera or a failed bind is reported through onError.
 */
package app.ui.compose

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import kotlin.coroutines.resume
import java.util.concurrent.CancellationException

@Composable
internal fun CameraView(
    enabled: Boolean,
    useCase: UseCase,
    onError: (CameraErrorType) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val preview = remember { Preview.Builder().build() }
    // Remembered so the same view instance survives recomposition; the AndroidView factory below
    // returns it.
    val previewView = remember { PreviewView(context) }
    val controllerState = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // Starts as the negation of enabled, so binding only happens while enabled is false; kept in
    // state so the LaunchedEffect restarts whenever it flips.
    val enabledState = remember { mutableStateOf(!enabled) }
    val resumedState = remember { mutableStateOf(false) }

    stateChangeEffect(enabled) {
        enabledState.value = !enabled

        if (enabled) {
            // When enabled turns true, the stored provider, if one was already fetched, drops
            // every binding, which stops the preview and the use case.
            controllerState.value?.unbindAll()
        }
    }

    OnLocalLifecycleEvent { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) resumedState.value = true
        if (event == Lifecycle.Event.ON_PAUSE) resumedState.value = false
    }

    LaunchedEffect(enabledState.value, resumedState.value) {
        // binds only while the state flag is set and the lifecycle is resumed
        if (!enabledState.value || !resumedState.value) return@LaunchedEffect

        val controller = context.getCameraProvider()
        // Stored so the enabled-change block can unbind later without awaiting the provider again.
        controllerState.value = controller

        val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

        if (!controller.hasCamera(cameraSelector)) {
            onError(CameraErrorType.NoCameraAvailable)
            return@LaunchedEffect
        }

        // Clears bindings left by an earlier run of this effect so the same use cases are not
        // bound twice.
        controller.unbindAll()

        try {
            controller.bindToLifecycle(lifecycleOwner, cameraSelector, preview, useCase)
            // Attached only after a successful bind; if bindToLifecycle throws, this line is
            // skipped.
            preview.setSurfaceProvider(previewView.surfaceProvider)
        } catch (error: Exception) {
            // Cancellation of the effect, such as a key change during startup, is not reported as
            // a startup error.
            if (error !is CancellationException) {
                onError(CameraErrorType.CameraStartupError)
            }
        }
    }

    AndroidView(
        factory = { previewView },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Suspends until the process-wide camera provider is available.
 */
private suspend fun Context.getCameraProvider(): ProcessCameraProvider = ProcessCameraProvider.awaitInstance(this)
