/*
 * Shows a pull-to-refresh list of sender summaries where tapping a row marks it as selected, with
 * a Save button that becomes enabled once a sender is selected. The base list view supplies the
 * items, refresh state, row rendering through renderItem and the empty state. The selectedSender
 * and isLoading properties are Compose state, so setting them from outside recomposes the
 * checkmarks, the button and the loader overlay.
 */
package app.bulletin2

import ui.theme.provideTheme
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.LifecycleOwner
import app.ui.compose.ImageTextSubtitleCellWithDivider
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import app.ui.compose.topAppBarAndStatusBar
import app.compose.extensions.footerButton
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import nl.fentevex.base.screens.base.BaseListScreenView
import ui.theme.AppTheme
import app.ui.compose.AnimatedLoaderOverlay

class BulletinChooseSenderScreenView(context: Context, lifecycleOwner: LifecycleOwner) :
    BaseListScreenView<Any>(context, lifecycleOwner) {

    /**
     * No-op until the owner assigns it, and the Save button calls it through the remembered
     * lambda.
     */
    var onSaveClicked: () -> Unit = {}

    /**
     * Rows compare this value to their item by id, so a different instance with the same id still
     * shows as checked, and null leaves Save disabled.
     */
    var selectedSender: ItemSummary? by mutableStateOf(null)

    var isLoading: Boolean by mutableStateOf(false)

    init {
        composeView.setContent {
            AppTheme {
                // Keyed on the view, so the lambda identity stays stable across recompositions
                // while still reading the current callback when it runs.
                val onRefresh = remember(this@BulletinChooseSenderScreenView) { { onRefreshPulled() } }
                val onSave = remember(this@BulletinChooseSenderScreenView) { { onSaveClicked() } }

                Column(Modifier.fillMaxSize()) {
                    topAppBarAndStatusBar(
                        title = { Text(this@BulletinChooseSenderScreenView.title) },
                        navigationIcon = {
                            backButton(
                                onClick = remember(this@BulletinChooseSenderScreenView) {
                                    { onBackButtonClicked() }
                                }
                            )
                        }
                    )

                    // weight(1f) gives the list all the height left over after the app bar and the
                    // button, which keeps Save pinned at the bottom.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .weight(1f)
                            .background(MaterialTheme.colorScheme.background)
                    ) {
                        // The refresh indicator follows the base class's isRefreshing flag and is
                        // not driven by the gesture alone.
                        SwipeRefresh(
                            state = rememberSwipeRefreshState(isRefreshing),
                            onRefresh = onRefresh
                        ) {
                            renderLazyList()
                            renderEmptyState()
                        }
                    }

                    ZMButton(
                        onClick = onSave,
                        modifier = Modifier.footerButton(),
                        enabled = selectedSender != null
                    ) {
                        Text("Save")
                    }
                }

                AnimatedLoaderOverlay(isLoading)

                // An alert is drawn only when a handler exists and reports itself as visible.
                alertHandler?.takeIf { it.isVisible }?.let { alertFromHandler(it) }
            }
        }
    }

    @Composable
    override fun renderItem(index: Int) {
        // Every entry in items must be an ItemSummary, or this cast throws.
        val summary = items[index] as ItemSummary
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.White)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // If the selected id is 7, only the row whose summary id is 7 gets checked, and
                // with no selection every row is unchecked.
                val isSelected = selectedSender?.let { summary.id == it.id } ?: false;
                // Only the final row draws a bottom divider.
                val last: Boolean = index == items.lastIndex
                // Keying on the summary gives each row a new click lambda when its item changes,
                // so a tap never reports a stale item.
                val onClick = remember(this@BulletinChooseSenderScreenView, summary) { { onItemClicked(summary) } }
                ImageTextSubtitleCellWithDivider(
                    image = summary.thumbnailUrl,
                    title = summary.title,
                    subtitle = summary.subtitle,
                    showCheckmark = true,
                    hasDivider = false,
                    hasBottomDivider = last,
                    checked = isSelected,
                    onClick = onClick
                )
            }
        }
    }
}
