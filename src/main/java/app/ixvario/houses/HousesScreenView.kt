/*
 * Renders a houses screen that swaps between the inherited item list and a Mapbox map. A floating
 * button flips showMap and then calls onSwitchedMapView, and the button is shown only while items
 * or mapItems hold entries. extraBottomPadding is one shared state. It is passed to the bottom
 * padding modifier in renderContent and read both by the list content padding and by the button.
 * The owner supplies the back, search and switch behaviour by assigning the callback properties.
 */
package app.ixvario.houses

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.paddingBottomNavigationBarsWithImeComparedToWindow
import app.core.AppDimens
import app.main.Icons
import app.main.StringIds
import app.ui.compose.ImageTextSubtitleCellWithDivider
import app.ui.compose.NavigationBackButton
import app.ui.compose.NavigationSearchButton
import app.ui.compose.topAppBarAndStatusBar
import ixvario.screen.IxvarioItem
import com.mapbox.maps.MapView
import nl.fentevex.base.screens.base.BaseListScreenView

class HousesScreenView(context: Context, lifecycleOwner: LifecycleOwner): BaseListScreenView<IxvarioItem>(context, lifecycleOwner) {

    /**
     * Built once per view and returned by the AndroidView factory, so the same map instance is
     * used each time map mode is entered.
     */
    val mapView = MapView(context)
    var showMap by mutableStateOf(value = false)
    /**
     * In this class it is read only to decide whether the toggle button is shown, so the button
     * can appear even when items is empty.
     */
    var mapItems: SnapshotStateList<IxvarioItem> = mutableStateListOf()

    val extraBottomPadding = mutableStateOf(0.dp)
    /**
     * Both callbacks default to doing nothing, so the view works before the owner assigns them.
     */
    var onSwitchedMapView: () -> Unit = {}
    var onSearchActionClicked: () -> Unit = {}

    @Composable
    override fun lazyListContentPadding(): PaddingValues = PaddingValues(bottom = extraBottomPadding.value)

    @Composable
    override fun renderContent()  = Box(Modifier.fillMaxWidth().paddingBottomNavigationBarsWithImeComparedToWindow(extraBottomPadding)) {
        // Only one of the map or the list is composed at a time, so switching modes removes the
        // other from composition.
        if(showMap)
            AndroidView({ mapView }, Modifier.fillMaxWidth())
        else
            super.renderContent()

        // The map/list toggle is only offered when there is something to show
        val shouldShowFab by remember { derivedStateOf { items.isNotEmpty() || mapItems.isNotEmpty() } }
        AnimatedVisibility(visible = shouldShowFab,
            modifier = Modifier.align(Alignment.BottomCenter), enter = scaleIn(),exit = scaleOut()) {
            // showMap is flipped before onSwitchedMapView runs, so the callback reads the mode
            // just entered. For example, when switching away from the list, showMap is already
            // true when it is called.
            FloatingActionButton({
                    showMap = !showMap
                    onSwitchedMapView()
                },
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = AppDimens.horizontalPadding(), vertical = AppDimens.verticalPadding())
                    .padding(bottom = extraBottomPadding.value)) {
                Icon(painterResource(if (showMap) Icons.switchToList else Icons.switchToMap),
                    stringResource(if (showMap) StringIds.switchToList else StringIds.switchToMap))
            }
        }
    }

    @Composable
    override fun renderTopBar() {
        // These local wrappers read the callback properties at click time, so a handler assigned
        // after composition is still the one invoked.
        fun onBackClicked() = onBackButtonClicked()
        fun onSearchClicked() = onSearchActionClicked()
        topAppBarAndStatusBar(title = { Text(title) }, navigationIcon = { NavigationBackButton(onClick = ::onBackClicked) }, actions = { NavigationSearchButton(onClick = ::onSearchClicked) })
    }

    @Composable
    override fun renderItem(index: Int) {
        items[index].apply {
            // With three items, only index 2 gets both divider flags set to true, and indexes 0
            // and 1 get neither.
            ImageTextSubtitleCellWithDivider(hasDivider = index >= items.size-1,
                image = imageUri, title = heading, subtitle = subtitle, hasBottomDivider = index == items.lastIndex, onClick = { onItemClicked(this) })
        }
    }

}
