/*
 * A full-screen photo preview. The inner ImagePreviewView is built lazily and returned from
 * createView, and its Compose content stacks a close bar, the image scaled to fit, and the message
 * composer bound to the caller's draft. Because the draft is the caller's own MutableState, text
 * typed here stays with the caller, both when onSend runs and when the preview is closed without
 * sending.
 */
package chat.imagepreview

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import app.dorraro.DorraRo
import app.ui.compose.NavigationCloseButton
import app.ui.compose.topAppBarAndStatusBar
import coil.compose.AsyncImage
import nl.fentevex.base.screens.base.ComposeHostScreen
import nl.fentevex.base.screens.base.DeferredActionScreen
import ui.theme.provideTheme
import java.io.File

/**
 * Shows a picked photo before it is sent, with the chat's draft text under it. Sending closes the
 * preview and runs [onSend], which sends the photo with the draft.
 */
class ImagePreviewScreen(
    private val draft: MutableState<TextFieldValue>,
    private val file: File,
    private val onSend: () -> Unit,
) : DeferredActionScreen() {

    /**
     * Lazy, so the view and its Compose content are built once, on first use, when context is
     * available; createView then hands back that same instance each time.
     */
    private val previewView by lazy { ImagePreviewView(context, this) }

    override fun createView() = previewView

    /**
     * An inner class, so its Compose lambdas can reach the screen's file, draft, onSend and
     * parentContainer directly.
     */
    inner class ImagePreviewView(context: Context, lifecycleOwner: LifecycleOwner) :
        ComposeHostScreen(context, lifecycleOwner) {
        init {
            composeView.layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setupView(composeView)
            composeView.setContent {
                provideTheme {
                    Column(Modifier.fillMaxSize().background(Color.Black)) {
                        // Closing only pops the screen and never calls onSend, so the photo is not
                        // sent and the draft keeps whatever was typed.
                        topAppBarAndStatusBar(navigationIcon = { NavigationCloseButton { parentContainer?.pop() } })
                        // weight(1f) gives the image all the height the top bar and composer leave
                        // free. ContentScale.Fit shows the whole photo uncropped, with the black
                        // background filling the unused edges.
                        AsyncImage(
                            model = file,
                            contentDescription = null,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentScale = ContentScale.Fit
                        )
                        // canSend is passed as true whatever the draft holds, and showAddPhoto is
                        // false. The send lambda pops the preview before calling onSend, so the
                        // caller's send runs with the preview already off the stack.
                        DorraRo(
                            message = draft.value,
                            onMessageChange = { draft.value = it },
                            isSending = false,
                            canSend = true,
                            sendMessage = {
                                parentContainer?.pop()
                                onSend()
                            },
                            showAddPhoto = false,
                            onAddPhotoClicked = {}
                        )
                    }
                }
            }
        }
    }
}
