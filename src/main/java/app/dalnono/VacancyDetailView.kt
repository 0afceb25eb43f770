/*
 * Draws the vacancy screen with Compose: an optional top bar and tab bar above the tab pages,
 * followed by the loading overlay and any visible alert. The title and the delete button's
 * visibility read the shared vacancy state, so they follow its changes. Button clicks go through
 * callback fields that the owning presenter replaces.
 */
package app.dalnono

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.LifecycleOwner
import app.screens.base.BaseTabbedScreenView
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import app.ui.compose.NavigationDeleteButton
import dalnono.PriviRiaVacancy
import app.ui.compose.AnimatedLoaderOverlay

class VacancyDetailView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    selectedTabIndex: Int,
    vacancyState:MutableState<PriviRiaVacancy>) : BaseTabbedScreenView(context, lifecycleOwner, selectedTabIndex)
{

    private val vacancyState = vacancyState

    /**
     * Always true, so swiping between tabs is blocked whenever the keyboard is open.
     */
    private val blockUserScroll = true
    override val blockUserScrollBetweenTabsWhenKeyboardIsOpen: Boolean
        get()
        {
            return blockUserScroll
        }

    @Composable
    override fun renderBody()
    {
        topAppBarAndStatusBarWithPartShadow(
            title = {
                Text(vacancy.title, overflow = TextOverflow.Ellipsis, maxLines = 1)
            },
            navigationIcon = {
                backButton { onBackButtonClicked() }
            },
            actions = {
                AnimatedVisibility(vacancy.hasResponded)
                {
                    // Shown only for a vacancy that has been responded to, and it animates in or
                    // out as that flag changes.
                    NavigationDeleteButton { onDeleteButtonClicked() }
                }
            },
            shadowAlpha = 0f)
    }

    /**
     * Reading the state value during composition makes the title and delete button recompose when
     * the vacancy changes.
     */
    val vacancy:PriviRiaVacancy
        get() = vacancyState.value

    /**
     * These are no-op defaults until the presenter assigns real handlers.
     */
    var onBackButtonClicked:()->Unit = { }
    var onDeleteButtonClicked:()->Unit = { }

    @Composable
    override fun renderScreenContent()
    {
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Without the tab bar the top app bar is hidden too, which leaves only the tab pages.
            if (showTabBar)
            {
                renderBody()

                renderTabBar()
            }

            // weight(1f) gives the pages all the height left in the column.
            renderTabs(Modifier.weight(1f))
        }
        AnimatedLoaderOverlay(loadingInOverlay)
        alertHandler?.let {
            // A handler that exists but is not visible draws nothing.
            if (it.isVisible) {
                alertFromHandler(it)
            }
        }
    }

}
