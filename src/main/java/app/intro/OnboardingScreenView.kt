/*
 * Hosts a Compose intro pager inside a view. The owner fills the pages and sets the state fields
 * below, and the composable reads them, so each change recomposes the screen. The skip button only
 * calls onSkipPressed. The jump to the last page happens when skipButtonPressed is set, which a
 * LaunchedEffect watches. The main button scrolls one page forward, and on the last page it calls
 * finishButtonClicked.
 */
package app.intro

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.core.AppDimens
import app.main.R
import app.main.StringIds
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.AppBarLogo
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.topAppBarAndStatusBar
import app.util.getStringResource
import coil.compose.AsyncImage
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.HorizontalPagerIndicator
import com.google.accompanist.pager.rememberPagerState
import kotlinx.coroutines.launch
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import ui.theme.provideTheme

/**
 * The intro pages side by side, each an image with a title and a text. Skip and next move through
 * them; the last page's button finishes the intro.
 */
class OnboardingScreenView(context: Context, lifecycleOwner: LifecycleOwner) : ComposeHostScreen(context, lifecycleOwner) {
    /**
     * A state list, so adding or replacing pages changes the pager's page count. When it is empty,
     * lastIndex is -1 and the first page already counts as the last.
     */
    val items = mutableStateListOf<IntroPage>()
    /**
     * While true, the loader overlay covers the whole screen.
     */
    var loading by mutableStateOf(false)
    /**
     * Shown while it is not null; setting it back to null removes the alert.
     */
    var alertHandler by mutableStateOf<AlertDialog?>(null)
    /** Set when skip is pressed: the pager then moves to the last page and the flag is cleared. */
    var skipButtonPressed by mutableStateOf(false)
    /**
     * Only while this is true does the app bar get a back button that calls backButtonClicked.
     */
    var showBackButton by mutableStateOf(false)
    /**
     * Starts as the finishButtonLabel string resource; the owner may replace it, and the new label
     * shows on the last page.
     */
    var finishButtonLabel by mutableStateOf(getStringResource(context, StringIds.finishButtonLabel))
    /**
     * The skip, finish and back callbacks all start as no-ops until the owner assigns them.
     */
    var onSkipPressed: () -> Unit = {}
    var finishButtonClicked: () -> Unit = {}
    var backButtonClicked: () -> Unit = {}

    init {
        // Matching the parent in both directions makes the compose view fill its container.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                Content()
            }
        }
    }

    @OptIn(ExperimentalPagerApi::class)
    @Composable
    private fun Content() {
        // The pager state is remembered across recompositions and starts at page 0.
        val pagerState = rememberPagerState()
        val scope = rememberCoroutineScope()
        // Worked example: with 3 pages lastIndex is 2, so page 2 is the last. With no pages, 0 >=
        // -1 is true, so the finish label shows and skip is hidden.
        val isLastPage = pagerState.currentPage >= items.lastIndex
        // The effect restarts whenever the flag changes. Clearing it restarts the effect once more
        // with false, and that run only clears it again. The flag is also cleared when there are
        // no pages to scroll to.
        LaunchedEffect(skipButtonPressed) {
            if (skipButtonPressed && items.isNotEmpty()) pagerState.animateScrollToPage(items.lastIndex)
            skipButtonPressed = false
        }
        Box(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
            Column(Modifier.fillMaxSize().navigationBarsPadding()) {
                topAppBarAndStatusBar(
                    title = { AppBarLogo() },
                    navigationIcon = if (showBackButton) { { NavigationBackButton { backButtonClicked() } } } else null,
                )
                // The weight gives the pager the height that the app bar, the indicator and the
                // buttons leave free.
                HorizontalPager(count = items.size, state = pagerState, modifier = Modifier.weight(1f)) { page ->
                    IntroPageContent(items[page])
                }
                // The indicator shows only when there is more than one page.
                if (items.size > 1) {
                    HorizontalPagerIndicator(pagerState, Modifier.align(Alignment.CenterHorizontally).padding(AppDimens.spacing), activeColor = AppTheme.colors.pageIndicatorActive)
                }
                Row(
                    Modifier.fillMaxWidth().padding(AppDimens.horizontalPadding),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The skip button is hidden on the last page.
                    if (!isLastPage) TextButton(onClick = { onSkipPressed() }) { Text(stringResource(StringIds.skip)) }
                    // scope.launch is needed because animateScrollToPage suspends. Away from the
                    // last page, currentPage + 1 is still a valid page.
                    ZMButton(onClick = {
                        if (isLastPage) finishButtonClicked() else scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                    }) {
                        Text(if (isLastPage) finishButtonLabel else stringResource(R.string.intro_next))
                    }
                }
            }
            // It comes after the column in the Box, so the overlay draws on top of it.
            AnimatedLoaderOverlay(loading)
        }
        // The alert is drawn last, over both the column and the overlay.
        alertHandler?.let { alertFromHandler(it) }
    }

    @Composable
    private fun IntroPageContent(page: IntroPage) {
        // Each page scrolls vertically on its own when its content is taller than the pager.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = AppDimens.horizontalPadding),
            verticalArrangement = Arrangement.spacedBy(AppDimens.verticalPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A page without an image shows only its title and text; an image is drawn square at
            // full width.
            page.image?.let { AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxWidth().aspectRatio(1f)) }
            Text(page.title, style = AppTheme.typography.headline, color = AppTheme.colors.text, textAlign = TextAlign.Center)
            Text(page.text, style = AppTheme.typography.body, color = AppTheme.colors.text, textAlign = TextAlign.Center)
        }
    }
}
