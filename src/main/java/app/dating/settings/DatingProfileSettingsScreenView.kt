/*
 * Hosts a Compose settings screen inside a view-based screen. The screen shows a top bar, a
 * scrollable switch for pausing dating, and a footer delete action. The owning code drives the
 * screen through Compose state properties for loading, the alert and the paused flag, and gets
 * user actions back through three callback properties. Setting a state property recomposes the
 * content. The view never changes its own state in response to input; it only calls the callbacks.
 */
package app.dating.settings

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.R
import app.core.AlertHandler
import app.core.AppDimens
import app.ui.compose.ZMSwitchWithTitleAndDescription
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import app.ui.compose.topAppBarAndStatusBar
import app.compose.extensions.screenContentPadding
import ui.theme.AppTheme
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.BaseTheme

/**
 * Renders a top bar, the dating paused switch and a footer with the
 * delete action.
 */
class DatingProfileSettingsScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Because these properties are backed by mutableStateOf, assigning them from outside triggers
     * recomposition of the content set in init.
     */
    var loadingInOverlay by mutableStateOf(false)
    /**
     * Null means no alert is rendered; a non-null handler is drawn only while its isVisible is
     * true.
     */
    var alertHandler by mutableStateOf<AlertHandler?>(null)

    /**
     * Sole source for the switch's checked state; nothing in this class writes it, so the owner
     * must set it after handling setDatingPaused.
     */
    var datingPaused by mutableStateOf(false)

    /**
     * The callbacks default to no-ops and are read at click time, so assigning them after init
     * still takes effect without recomposition.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onDeleteButtonClicked: () -> Unit = {}
    var setDatingPaused: (Boolean) -> Unit = {}

    init {
        // Makes the compose view fill its parent in both directions.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)

        composeView.setContent {
            BaseTheme {
                val scrollState = rememberScrollState()

                Column(
                    modifier = Modifier,
                ) {
                    // The status bar shows only once the content has scrolled, e.g. scroll value 0
                    // hides it and any positive offset shows it.
                    topAppBarAndStatusBar(
                        title = { Text(stringResource(R.string.dating_settings_title)) },
                        navigationIcon = {
                            backButton { onBackButtonClicked() }
                        },
                        statusBarVisible = scrollState.value > 0
                    )

                    // weight(1f) gives this column the height left between the top bar and the
                    // footer, so only this middle area scrolls and the footer stays at the bottom.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1f)
                            .background(AppTheme.colors.background)
                            .screenContentPadding()
                            .verticalScroll(scrollState),
                    ) {
                        // onChange ignores the switch's new value and sends the negation of
                        // datingPaused, e.g. false sends true; the switch only flips once the
                        // owner updates datingPaused.
                        ZMSwitchWithTitleAndDescription(
                            contentPadding = PaddingValues(
                                horizontal = AppDimens.horizontalPadding,
                                vertical = AppDimens.verticalPadding,
                            ),
                            title = stringResource(R.string.dating_settings_pause_title),
                            description = stringResource(R.string.dating_settings_pause_description),
                            checked = datingPaused,
                            onChange = { setDatingPaused(!datingPaused) },
                        )
                    }

                    renderFooter()
                }

                // The overlay and the alert are emitted after the main column, outside it, inside
                // the same theme block.
                animatedLoaderOverlay(loadingInOverlay)

                alertHandler?.let { alert ->
                    if (alert.isVisible) {
                        alertFromHandler(alert)
                    }
                }
            }
        }
    }

    @Composable
    private fun renderFooter() {
        // navigationBarsPadding keeps the delete action clear of the system navigation bar.
        Box(
            modifier = Modifier
                .navigationBarsPadding()
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Modifier order matters here: the 20dp padding sits outside the clickable area, while
            // the 10dp padding after clickable enlarges the touch target around the icon and text;
            // the Button role lets accessibility services announce it as a button.
            Row(
                modifier = Modifier
                    .padding(vertical = 20.dp)
                    .semantics { role = Role.Button }
                    .clickable { onDeleteButtonClicked() }
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The null contentDescription makes the icon silent for accessibility, leaving the
                // label beside it to describe the action.
                Image(
                    painter = painterResource(R.drawable.ic_delete),
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(AppTheme.colors.text),
                )
                Text(
                    text = stringResource(R.string.dating_settings_delete_profile),
                    color = AppTheme.colors.text,
                    style = AppTheme.typography.body,
                )
            }
        }
    }
}
