/*
 * Draws the whole pending screen: a full-size, scrollable, inset-padded background box centers a
 * column holding the header image and, below it, the padded text and button block from
 * PendingScreenCloseLambda. Content color is provided as the theme's onBackground, so children
 * that read LocalContentColor inherit it.
 */
package app.belrarex.pending

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.ui.compose.HeaderImage
import ui.theme.AppTheme

class PendingScreenContentLambda(private val view: BelraRexRegistrationPendingScreenView) {

    @Composable
    fun drawPendingScreen() {
        // Modifier order matters here. Scrolling is applied before the inset paddings, so the
        // status and navigation bar padding scrolls with the content rather than staying fixed
        // around it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding(),
            contentAlignment = Alignment.Center
        ) {
            // Content sits slightly above the vertical center
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (-32).dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The enclosing column's -32 dp offset moves only where it is drawn, not its
                // layout, so the box still measures and centers the column at its unshifted
                // position.
                HeaderImage()
                Spacer(modifier = Modifier.height(32.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = AppDimens.screenPaddingHorizontal,
                            vertical = AppDimens.screenPaddingVertical
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CompositionLocalProvider(LocalContentColor provides AppTheme.colors.onBackground) {
                        // The same view instance is passed down so the button can reach its close
                        // callback.
                        PendingScreenCloseLambda(view).drawCloseButton()
                    }
                }
            }
        }
    }
}
