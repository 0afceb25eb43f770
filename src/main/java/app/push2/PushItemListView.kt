/*
 * Renders the push list: the inherited notifications content fills the width, and a floating add
 * button sits over its bottom-end corner. A tap on the button calls onGoToCreateScreenClicked.
 * Dates are formatted with the localized date-time formatter.
 */
package app.push2

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner
import app.core.AppDimens
import app.compose.extensions.formatLocalizedDateTime
import androidx.compose.foundation.layout.navigationBarsPadding
import app.notifications.screens.NotificationsScreenView
import androidx.compose.material3.FloatingActionButton
import java.time.OffsetDateTime

class PushItemListView(
    context: Context,
    lifecycleOwner: LifecycleOwner

) : NotificationsScreenView(context, lifecycleOwner) {


    // properties
    var onGoToCreateScreenClicked: () -> Unit = { }


    // internal methods
    @Composable
    override fun renderContent() {
        Box(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Box draws its children in order, so the inherited content goes first and the button
            // that follows is drawn on top of it.
            super.renderContent()

            // The button is aligned to the bottom end, then moved clear of the navigation bar,
            // then given the app's horizontal and vertical spacing, in that order.
            FloatingActionButton(
                { onGoToCreateScreenClicked() },
                Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(
                    horizontal = AppDimens.horizontalPadding(),
                    vertical = AppDimens.verticalPadding()
                )
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }
    }


    // overrides
    override fun formatDate(offsetDateTime: OffsetDateTime): String {
        return offsetDateTime.formatLocalizedDateTime()
    }


}
