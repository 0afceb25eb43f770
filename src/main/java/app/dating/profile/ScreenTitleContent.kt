/*
 * Shows the screen's current screenTitle state as the top bar title.
 */
package app.dating.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun DatingEditProfileScreenView.ScreenTitleContent() {
    Text(screenTitle)
}
