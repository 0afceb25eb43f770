/*
 * Shows a full-screen overlay that fades in a dark backdrop and slides a white panel up from the
 * bottom edge, with a share row and, on tablets only, a download row. Both layers are driven by
 * the same visible flag, so they appear and disappear together. Tapping the backdrop only calls
 * onOutsidePressed. The sheet stays up until the caller sets visible to false.
 */
package app.ui.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex
import app.main.Icons
import app.main.StringIds
import app.compose.extensions.clickableDefaults
import app.util.DeviceUtils

@Composable
fun ShareImagePickerBottomSheet(
    modifier: Modifier = Modifier,
    visible: Boolean,
    onOutsidePressed: () -> Unit,
    onSharePressed: () -> Unit,
    onDownloadPressed: () -> Unit
) {
    // zIndex(1000f) draws this overlay above any sibling with a lower z-index in the same parent,
    // so the backdrop covers that content.
    Box(
        modifier = modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .zIndex(1000f)
    ) {
        // Dimmed backdrop; tapping it reports an outside press
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // indication = null removes the press ripple, so a tap on the backdrop gives no visual
            // feedback. The 0.7 alpha dims the content underneath without hiding it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickableDefaults(indication = null, onClick = onOutsidePressed)
                    .background(Color.Black.copy(alpha = 0.7f))
            )
        }
        
        // Floating bottom sheet stays fixed at the bottom
        AnimatedVisibility(
            modifier = Modifier.align(Alignment.BottomCenter),
            visible = visible,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it })
        ) {
            // The enclosing slide offsets use the panel's own full height, so it starts just below
            // the bottom edge and leaves the same way. The navigation-bar padding here keeps the
            // rows above the system bar while the white background still fills that inset.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .navigationBarsPadding(),
                Arrangement.Top,
                Alignment.Start
            ) {
                drawRow(
                    Icons.share,
                    StringIds.share,
                    onSharePressed
                )
                // The download row is drawn only when isTablet() returns true. On other devices
                // this sheet never calls onDownloadPressed.
                if (DeviceUtils.isTablet()) {
                    drawRow(
                        Icons.download,
                        StringIds.download,
                        onDownloadPressed
                    )
                }
            }
        }
    }
}
