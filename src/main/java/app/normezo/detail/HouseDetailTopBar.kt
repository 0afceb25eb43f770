/*
 * Draws a top app bar with a one-line, ellipsized title and a back button. The button runs
 * whatever onBackButtonClicked holds at click time, so a handler assigned later still takes
 * effect.
 */
package app.normezo.detail

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.LifecycleOwner
import app.screens.base.BaseTabbedScreenView
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.backButton

open class HouseDetailTopBar(context: Context, lifecycleOwner: LifecycleOwner) : BaseTabbedScreenView(context, lifecycleOwner, 0) {
    /**
     * Does nothing until the owning screen sets it in installInsetsListener.
     */
    var onBackButtonClicked: () -> Unit = {}

    /**
     * Because title is Compose state, each assignment redraws the title. It shows empty until it
     * is set.
     */
    var title by mutableStateOf("")

    @Composable
    override fun renderBody() {
        topAppBarAndStatusBar(
            title = { Text(title, overflow = TextOverflow.Ellipsis, maxLines = 1) },
            navigationIcon = {
                backButton(onClick = { onBackButtonClicked() })
            },
        )
    }
}
