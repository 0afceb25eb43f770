/*
 * Renders the top bar's back button, forwarding taps to onBackButtonClicked.
 */
package app.dating.profile

import androidx.compose.runtime.Composable
import app.ui.compose.backButton

@Composable
internal fun DatingEditProfileScreenView.BackButtonContent() {
    backButton {
        this.onBackButtonClicked()
    }
}
