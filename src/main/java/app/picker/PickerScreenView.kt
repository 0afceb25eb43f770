/*
 * Shows a selectable list of option items with a submit button pinned below it. The base list
 * screen draws the list inside the weighted area, and each row is drawn by renderItem. The
 * observable selectedItems list controls both the checkmarks on rows and whether the button is
 * enabled. Pressing the button calls onSelectClicked, and tapping a row passes its item to
 * onItemClicked.
 */
package app.picker

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.core.AppDimens
import app.compose.extensions.VerticalAlignment
import extensions.conditional
import app.compose.extensions.footerButton
import extensions.shadowWithGravity
import nl.fentevex.base.screens.base.BaseListScreenView
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme
import app.ui.compose.ZMButton

abstract class PickerScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
) : BaseListScreenView<Any>(context, lifecycleOwner) {

    private val appBarShadowEnabled = mutableStateOf(true)
    /**
     * When true, the submit button can be pressed even while nothing is selected.
     */
    var canBeEmpty: Boolean = false

    /**
     * A snapshot state list, so adding or removing entries recomposes the checkmarks and the
     * button's enabled state.
     */
    var selectedItems: SnapshotStateList<OptionItem> = mutableStateListOf()
    /**
     * A composable lambda, because stringResource can only be resolved during composition.
     */
    var submitButtonText: @Composable () -> String = { stringResource(StringIds.submit) }

    var onSelectClicked: () -> Unit = {}

    fun setAppBarShadowEnabled(enabled: Boolean) {
        this.appBarShadowEnabled.value = enabled
    }

    @Composable
    override fun renderContent() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weight makes the list take all the height the button does not use, which keeps
            // the button at the bottom.
            Box(modifier = Modifier.weight(1f)) {
                super.renderContent()
            }
            ZMButton(
                onClick = { onSelectClicked() },
                modifier = Modifier.footerButton(),
                enabled = !isLoadingOverlay && (selectedItems.isNotEmpty() || canBeEmpty),
            ) {
                Text(text = submitButtonText())
            }
        }
    }

    @Composable
    override fun renderItem(index: Int) {
        // Every entry in items must be an OptionItem, or this cast throws a ClassCastException.
        val dialogItem = items[index] as OptionItem

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .conditional(index == items.lastIndex) {
                    shadowWithGravity(VerticalAlignment.BOTTOM)
                }
                .background(color = Color.White)
        ) {
            Row(modifier = Modifier
                .fillMaxWidth()
                .clickable { onItemClicked(dialogItem) }
                .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = dialogItem.title,
                    style = AppTheme.typography.body,
                    color = AppTheme.colors.onSurface,
                    modifier = Modifier.weight(1f)
                )
                // Selection is matched by id, not by instance equality
                if (selectedItems.firstOrNull { it.id == dialogItem.id } != null) {
                    Spacer(modifier = Modifier.width(10.dp))
                    Image(
                        painter = painterResource(Icons.checkmark),
                        contentDescription = null,
                        colorFilter = ColorFilter.tint(AppTheme.colors.primary)
                    )
                }
            }

            // Dividers go only between rows, so three items give two dividers and the last row
            // relies on its shadow instead.
            if (index != items.lastIndex) {
                Divider(
                    color = AppTheme.colors.divider,
                    startIndent = AppDimens.dividerThickness
                )
            }
        }
    }
}
