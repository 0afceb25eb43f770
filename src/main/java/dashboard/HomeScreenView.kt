/*
 * The caller supplies the structure list and the DashboardSections whose view models feed each
 * section, then drives this view by assigning its callbacks and its alert and confetti state. The
 * Compose content has a top bar, then a pull-to-refresh wrapper around a scrolling column. That
 * column holds the optional countdown and then one Section per structure entry, in list order. The
 * confetti and the alert are composed after that column inside the theme. Section maps each
 * entry's type to its section composable and the matching view model from sections.
 */
package dashboard

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner
import app.config.DashboardStructureItem
import app.config.DashboardStructureType
import app.core.AlertDialog
import app.core.AppConfig
import app.dashboard.views.DashboardBirthdaysSection
import app.dashboard.views.DashboardBulletinItemsSection
import app.dashboard.views.DashboardCalendarSection
import app.dashboard.views.DashboardCountdown
import app.dashboard.views.DashboardCareerSection
import app.dashboard.views.DashboardDealsSection
import app.dashboard.views.DashboardNewsSection
import app.dashboard.views.DashboardShopSection
import app.dashboard.views.DashboardSuspensionsSection
import app.dashboard.views.PhotoAlbumViews
import app.dashboard.views.renderPollSection
import app.ui.compose.NavigationManagerButtonIfNeeded
import app.ui.compose.NavigationSearchButton
import app.ui.compose.TopAppBarNotificationsButton
import app.ui.compose.alertFromHandler
import app.ui.compose.topAppBarAndStatusBar
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import nl.dionsegijn.konfetti.compose.KonfettiView
import nl.dionsegijn.konfetti.core.Party
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import ui.theme.provideTheme

/**
 * The member dashboard: under the top bar, the countdown when the config has one, then one section
 * per entry of the dashboard structure, in its order, in a scrolling column that refreshes on a pull.
 */
class HomeScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val structure: List<DashboardStructureItem>,
    private val sections: HomeScreen.DashboardSections,
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Compose state, so assigning a dialog recomposes the content and shows it while isVisible is
     * true; null shows none.
     */
    var alertHandler by mutableStateOf<AlertDialog?>(null)
    /** Confetti over the dashboard; empty plays none. */
    var confetti by mutableStateOf<List<Party>>(emptyList())
    /**
     * The callbacks start as no-ops. The Compose lambdas read these vars at the moment of a tap,
     * so an owner can assign them after init without recomposing. The countdown's delayed flag is
     * passed straight through to onCountdownFinished.
     */
    var onCountdownFinished: (delayed: Boolean) -> Unit = {}
    var onRefresh: () -> Unit = {}
    var onNotificationsClicked: () -> Unit = {}
    var onManagerClicked: () -> Unit = {}
    var onSearchClicked: () -> Unit = {}

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                Column(modifier = Modifier.fillMaxSize()) {
                    // The notifications button appears only when
                    // AppConfig.isNotificationsEnabled() is true at composition; otherwise there
                    // is no navigation icon. Title and refresh indicator come from
                    // DashboardSingletons.
                    topAppBarAndStatusBar(
                        title = DashboardSingletons.textLambda,
                        navigationIcon = if (AppConfig.isNotificationsEnabled()) ({ TopAppBarNotificationsButton { onNotificationsClicked() } }) else null,
                        actions = {
                            NavigationManagerButtonIfNeeded { onManagerClicked() }
                            NavigationSearchButton { onSearchClicked() }
                        },
                    )
                    // rememberSwipeRefreshState takes sections.isRefreshing again on each
                    // recomposition. A pull only calls onRefresh, so hiding the spinner depends on
                    // isRefreshing turning false.
                    SwipeRefresh(
                        state = rememberSwipeRefreshState(sections.isRefreshing),
                        onRefresh = { onRefresh() },
                        indicator = DashboardSingletons.sliderLambda,
                    ) {
                        // Modifier order matters here. The background is applied before
                        // verticalScroll, so it fills the viewport. navigationBarsPadding comes
                        // after it and pads the scrolled content, so the last section can scroll
                        // clear of the navigation bar.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(AppTheme.colors.background)
                                .verticalScroll(rememberScrollState())
                                .navigationBarsPadding()
                        ) {
                            // The countdown comes from the current user's settings and, when
                            // present, always sits above every structure section.
                            AppConfig.currentUserSettings.dashboardCountdown?.let { DashboardCountdown(it) { delayed -> onCountdownFinished(delayed) } }
                            // isFirst is true only for index 0. For example, with [Banner2, News],
                            // Banner2 gets isFirst = true and News gets nothing, since only
                            // banners take the flag.
                            structure.forEachIndexed { index, item -> Section(item, isFirst = index == 0) }
                        }
                    }
                }
                if (confetti.isNotEmpty()) KonfettiView(modifier = Modifier.fillMaxSize(), parties = confetti)
                // A dialog that is set but not visible stays assigned and is not drawn, so setting
                // isVisible later can show it again.
                alertHandler?.takeIf { it.isVisible }?.let { alertFromHandler(it) }
            }
        }
    }

    /**
     * Banner1 to Banner5 read sections.banners[0] to [4], so Banner3 uses banners[2]. The banners
     * list must be long enough for the highest banner type in the structure, or indexing throws.
     * Each other section receives the structure item itself alongside its view model.
     */
    @Composable
    private fun Section(item: DashboardStructureItem, isFirst: Boolean) {
        when (item.type) {
            DashboardStructureType.Banner1 -> DashboardBanner(sections.banners[0], isFirst)
            DashboardStructureType.Banner2 -> DashboardBanner(sections.banners[1], isFirst)
            DashboardStructureType.Banner3 -> DashboardBanner(sections.banners[2], isFirst)
            DashboardStructureType.Banner4 -> DashboardBanner(sections.banners[3], isFirst)
            DashboardStructureType.Banner5 -> DashboardBanner(sections.banners[4], isFirst)
            DashboardStructureType.News -> DashboardNewsSection(sections.newsSectionViewModel, item)
            DashboardStructureType.Calendar -> DashboardCalendarSection(sections.calendarSectionViewModel, item)
            DashboardStructureType.PhotoAlbums -> PhotoAlbumViews.photoAlbumSection(sections.photoAlbumsSectionViewModel, item)
            DashboardStructureType.Bulletin -> DashboardBulletinItemsSection(sections.bulletinItemsSectionViewModel, item)
            // Bulletin and Bulletin2, like Shop and Shop2, share one composable but take separate
            // view models, so the two copies keep separate state.
            DashboardStructureType.Bulletin2 -> DashboardBulletinItemsSection(sections.bulletin2ItemsSectionViewModel, item)
            DashboardStructureType.HouseBanner -> showHouseBanner(sections.houseBannerViewModel, item)
            DashboardStructureType.Birthdays -> DashboardBirthdaysSection(sections.birthdaysSectionViewModel, item)
            DashboardStructureType.Map -> showMapBanner(sections.mapBannerViewModel, item)
            DashboardStructureType.Shop -> DashboardShopSection(sections.shopSectionViewModel, item)
            DashboardStructureType.Shop2 -> DashboardShopSection(sections.shop2SectionViewModel, item)
            DashboardStructureType.Career -> DashboardCareerSection(sections.careerSectionViewModel, item)
            DashboardStructureType.Deals -> DashboardDealsSection(sections.dealsSectionViewModel, item)
            DashboardStructureType.Poll -> renderPollSection(sections.pollSectionViewModel, item)
            DashboardStructureType.Suspensions -> DashboardSuspensionsSection(sections.suspensionsSectionViewModel, item)
        }
    }
}
