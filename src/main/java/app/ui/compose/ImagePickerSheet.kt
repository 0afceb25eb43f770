/*
 * Shows a bottom-sheet style chooser over the screen with a camera option and a gallery option.
 * The dimming backdrop and the sheet both follow the same visible flag: the backdrop fades while
 * the sheet slides up from the bottom edge. A tap on the backdrop calls onOutsidePressed, and each
 * row calls its own callback. Nothing here changes visible, so the picker hides only when the
 * caller passes false.
 */
package app.ui.compose

import app.compose.extensions.clickableDefaults
import app.main.Icons
import app.main.StringIds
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

@Composable
fun ShowImagePicker(
    modifier: Modifier = Modifier,
    visible: Boolean,
    clearFocus: Boolean = true,
    onOutsidePressed: () -> Unit,
    onCameraPressed: () -> Unit,
    onGalleryPressed: () -> Unit,
) {
    ClearFocusOnOpen(visible, clearFocus)
    Box(
        modifier = modifier
            .fillMaxSize()
            .zIndex(1000f),
    ) {
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(initialAlpha = 0f),
            exit = fadeOut(targetAlpha = 0f),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickableDefaults(indication = null, onClick = { onOutsidePressed() })
                    .background(Color.Black.copy(alpha = 0.7f))
                    .navigationBarsPadding())
        }
        AnimatedVisibility(
            visible = visible,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it }),
            modifier = Modifier.align(Alignment.BottomCenter)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                drawRow(Icons.cameraIcon, StringIds.take_photo, onCameraPressed)
                drawRow(Icons.galleryIcon, StringIds.choose_from_library, onGalleryPressed)
            }
        }
    }

}
