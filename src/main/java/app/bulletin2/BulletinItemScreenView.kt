/*
 * Shows one bulletin board: a top bar, a tab per category over a pager with one page each, and a
 * button to create a bulletin. The owning screen fills categories and viewModels and reacts to
 * onPageChanged, onBackButtonClicked and onCreateClicked. The selected page has two sources:
 * currentPage, set through setCurrentCategory, and the pager moved by swipes or tabs. Two effects
 * keep these in step, and selectPage marks which model is visible and notifies the owner.
 */
package app.bulletin2

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.core.AppDimens
import app.main.Icons
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMIcon
import app.ui.compose.ZMTopTabBar
import app.ui.compose.ZMTopTabBarItem
import app.ui.compose.alertFromHandler
import app.ui.compose.topAppBarAndStatusBar
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.rememberPagerState
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import ui.theme.provideTheme

/**
 * The bulletin board of one type: a tab and a page per category, each page showing the bulletins
 * of its [CategoryBulletin] model, with a button to post a new bulletin.
 */
class BulletinItemScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val bulletinType: BulletinType,
) : ComposeHostScreen(context, lifecycleOwner) {

    /** One model per category, in the order of [categories]. */
    var viewModels: List<CategoryBulletin> by mutableStateOf(emptyList())
    /**
     * Drives both the tab count and the pager's page count; viewModels must use the same indices,
     * or a page shows nothing.
     */
    val categories = mutableStateListOf<BulletinCategory>()
    /**
     * Changed only through selectPage, so visibility and the callback always follow it.
     */
    var currentPage by mutableStateOf(0)
        private set
    /**
     * The loader shows only while fetching with no categories yet, so a refetch does not cover
     * tabs that are already shown.
     */
    var isFetchingCategories by mutableStateOf(false)
    /**
     * When false, the top bar gets no navigation icon at all.
     */
    var showBackButton by mutableStateOf(false)
    /**
     * Set from outside through setAlertHandler, and shown only while the dialog reports itself
     * visible.
     */
    private var alertHandler by mutableStateOf<AlertDialog?>(null)

    var onPageChanged: (Int) -> Unit = {}
    var onBackButtonClicked: () -> Unit = {}
    var onCreateClicked: () -> Unit = {}

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setupView(composeView)
        composeView.setContent { provideTheme { Content() } }
    }

    @JvmName("applyAlertHandler")
    fun setAlertHandler(alert: AlertDialog?) {
        alertHandler = alert
    }

    /** Shows the page of [category], matched by id; the first page when it is null or gone. */
    fun setCurrentCategory(category: BulletinCategory?) {
        // With category ids [3, 7, 9], id 7 gives page 1; id 5 or a null category gives -1, which
        // is coerced to 0.
        selectPage(categories.indexOfFirst { it.id == category?.id }.coerceAtLeast(0))
    }

    /** Only the model of the shown page counts as visible; the screen then loads it if stale. */
    private fun selectPage(page: Int) {
        // currentPage and the visibility flags are updated before the callback, so the owner sees
        // the new state.
        currentPage = page
        viewModels.forEachIndexed { index, model -> model.isVisible = index == page }
        onPageChanged(page)
    }

    @Composable
    private fun Content() {
        // The argument only sets the first page; later changes to currentPage reach the pager
        // through the second effect.
        val pagerState = rememberPagerState(currentPage)
        LaunchedEffect(pagerState.currentPage) {
            // A swipe or tab tap is passed on only when it differs, so a scroll started by the
            // other effect does not notify the owner twice.
            if (pagerState.currentPage != currentPage) selectPage(pagerState.currentPage)
        }
        LaunchedEffect(currentPage) {
            // Skips indices the pager lacks, e.g. page 0 while categories is still empty, since
            // the pager has categories.size pages.
            if (currentPage < categories.size && pagerState.currentPage != currentPage) pagerState.scrollToPage(currentPage)
        }

        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                topAppBarAndStatusBar(
                    title = { Text(bulletinType.label) },
                    navigationIcon = if (showBackButton) ({ NavigationBackButton { onBackButtonClicked() } }) else null,
                )
                // No tab bar until categories exist.
                if (categories.isNotEmpty()) {
                    ZMTopTabBar(
                        items = categories.map { ZMTopTabBarItem(it.title, it.unread) },
                        pagerState = pagerState,
                    )
                }
                // getOrNull leaves a page blank while viewModels is shorter than categories.
                HorizontalPager(count = categories.size, state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                    viewModels.getOrNull(page)?.let { BulletinItemListPage(it) }
                }
            }

            // Aligned to the bottom end of the Box and lifted above the navigation bar.
            FloatingActionButton(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(AppDimens.horizontalPadding),
                onClick = { onCreateClicked() },
                shape = CircleShape,
                containerColor = AppTheme.colors.primary,
            ) {
                ZMIcon(drawableResId = Icons.add, tintColor = AppTheme.colors.onPrimary)
            }
        }

        // Drawn after the Box, so it covers the whole board.
        AnimatedLoaderOverlay(isFetchingCategories && categories.isEmpty())
        alertHandler?.takeIf { it.isVisible }?.let { alertFromHandler(it) }
    }
}
