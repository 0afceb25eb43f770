/*
 * Draws a full-screen loading overlay: a centered spinner on a translucent backdrop. The static
 * LoaderOverlay paints it directly, and AnimatedLoaderOverlay fades it in and out as isLoading
 * changes. The two remaining functions pass their arguments straight through to the animated
 * version.
 */
package app.ui.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.zIndex
import app.compose.extensions.disableClickThrough
import ui.theme.AppTheme

@Composable
fun AnimatedLoaderOverlay(
   isLoading: Boolean,
   backgroundColor: Color = Color.Black.copy(alpha = 0.7f),
   loaderColor: Color = AppTheme.colors.primary
) {
   // The high zIndex is set here as well, so the fading overlay stays above its siblings while it
   // enters and exits.
   AnimatedVisibility(
      visible = isLoading,
      modifier = Modifier.zIndex(1000f),
      enter = fadeIn(),
      exit = fadeOut()
   ) {
      LoaderOverlay(backgroundColor, loaderColor)
   }
}

@Composable
fun LoaderOverlay(
   backgroundColor: Color = Color.Black.copy(alpha = 0.7f),
   loaderColor: Color = AppTheme.colors.primary
) {
   // The box fills its parent, so the backdrop covers the whole area and the spinner sits at its
   // center.
   Box(
      modifier = Modifier
         .zIndex(1000f)
         .fillMaxSize()
         .disableClickThrough()
         .background(backgroundColor),
      contentAlignment = Alignment.Center
   ) {
      CircularProgressIndicator(color = loaderColor)
   }
}

/**
 * Lowercase alias that forwards all three arguments unchanged.
 */
@Composable
fun animatedLoaderOverlay(isLoading: Boolean, backgroundColor: Color = Color.Black.copy(alpha = 0.7f), loaderColor: Color = AppTheme.colors.primary) =
   AnimatedLoaderOverlay(isLoading, backgroundColor, loaderColor)

/**
 * This overload is told apart from the one above only by its leading Boolean, and it fades in and
 * out instead of drawing at once.
 */
@Composable
fun LoaderOverlay(isLoading: Boolean, backgroundColor: Color = Color.Black.copy(alpha = 0.7f), loaderColor: Color = AppTheme.colors.primary) =
   AnimatedLoaderOverlay(isLoading, backgroundColor, loaderColor)
