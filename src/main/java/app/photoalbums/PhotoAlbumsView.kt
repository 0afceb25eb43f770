/*
 * Draws the album rows and the top bar with Compose for the album list screen. The screen sets the
 * title, flags and click handlers, and this view reads them while composing. Each row passes its
 * album back through onItemClicked. The notifications button depends on a setting that is read
 * once when first composed and read again on every lifecycle start, so the button updates after
 * the user returns to the screen. The search flag is Compose state, so changing it recomposes the
 * bar.
 */
package app.photoalbums

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.core.AppConfig
import app.ui.compose.ImageTextSubtitleCell
import app.ui.compose.ImageTextSubtitleCellWithDivider
import app.ui.compose.OnLocalLifecycleEvent
import app.ui.compose.NavigationBackButton
import app.ui.compose.NavigationManagerButtonIfNeeded
import app.ui.compose.TopAppBarNotificationsButton
import app.ui.compose.NavigationSearchButton
import app.ui.compose.ZMTopAppBarAndStatusBar
import nl.fentevex.base.screens.base.BaseListScreenView

class PhotoAlbumsView(context: Context,
                      lifecycleOwner: LifecycleOwner) :
        BaseListScreenView<PhotoAlbum>(context, lifecycleOwner) {

    @Composable
    override fun renderItem(index: Int) {
        // The index must lie within items.
        val item = items[index]
        Column(modifier = Modifier.fillMaxWidth().background(Color.White)) {
            // Only the last row draws a bottom divider, and no row draws the other divider, since
            // hasDivider is false.
            val last = items.lastIndex == index
            ImageTextSubtitleCellWithDivider(hasBottomDivider = last,
                    title = item.title,
                    subtitle = item.displayDate,
                    image = item.thumbnailUrl,
                    hasDivider = false,
                    onClick = { onItemClicked(item) })
        }
    }

    ///////////////////
    // a p p   b a r //
    ///////////////////
    var onNotificationsActionClicked: () -> Unit = {}
    /**
     * These start as no-ops until the screen assigns navigation. The click lambdas below read the
     * vars when clicked, so assigning them later still works.
     */
    var onSearchActionClicked: () -> Unit = {}
    var onManagerActionClicked: () -> Unit = {}

    /**
     * Because this is Compose state, setting it from the screen redraws the bar.
     */
    var showSearchAction by mutableStateOf(false)

    @Composable
    override fun renderTopBar() {
        // re-read the setting every time the screen starts again
        var showNotificationsAction by remember { mutableStateOf(AppConfig.isNotificationsEnabled()) }
        // Without this, changing the setting on another screen would leave a stale button after
        // returning here.
        OnLocalLifecycleEvent { _: LifecycleOwner, event: Lifecycle.Event ->
            if (event == Lifecycle.Event.ON_START) {
                showNotificationsAction = AppConfig.isNotificationsEnabled()
            }
        }

        // The back button wins over the notifications button. A null slot leaves the navigation
        // area empty.
        ZMTopAppBarAndStatusBar(
                title = {
                    Text(title)
                },
            navigationIcon = if (showBackButton) {
                { NavigationBackButton(onClick = { onBackButtonClicked() }) }
            } else if (showNotificationsAction) {
                { TopAppBarNotificationsButton(onClick = { onNotificationsActionClicked() }) }
            } else {
                null
            },
                actions = {
                    if (showSearchAction) {
                        // The manager and search buttons appear only together, and only when
                        // showSearchAction is true.
                        NavigationManagerButtonIfNeeded(onClick = { onManagerActionClicked() })
                        NavigationSearchButton(onClick = { onSearchActionClicked() })
                    }
                })
    }
}
