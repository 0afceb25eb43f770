/*
 * Hosts a Compose screen that shows career items as a horizontally paged list, with one page per
 * CareerListViewModel, a top bar, a tab bar, pull-to-refresh, an optional alert and a filter
 * bottom sheet. Outside code drives the screen by setting the observable fields and the callback
 * lambdas, and any change to that state recomposes the content. The tab bar and the pager share a
 * single PagerState, so tapping a tab and swiping a page stay in step. currentPage reads back the
 * page that is showing.
 */
package app.career

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerState
import app.ui.compose.*
import app.core.AlertDialog
import core.AppConfig
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.main.StringIds
import java.util.UUID
import ui.theme.AppTheme

@OptIn(ExperimentalMaterialApi::class, ExperimentalPagerApi::class)
class CareerItemsScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val filterBottomSheetHandler: CareerFilterSheet
) : ComposeHostScreen(context, lifecycleOwner) {

	/**
	 * Page i and tab i both come from viewModels[i]. Assigning a new list rebuilds the pages and
	 * the tabs.
	 */
	var viewModels by mutableStateOf(listOf<CareerListViewModel>())
	var showBackButton by mutableStateOf(false)
	var fetchingCategories by mutableStateOf(false)
	var alertHandler by mutableStateOf<AlertDialog?>(null)

	/**
	 * These callbacks default to doing nothing, so a tap has no effect until outside code assigns
	 * them.
	 */
	var onBackButtonClicked: () -> Unit = {}
	var onRequestDataUpdate: () -> Unit = {}
	var onNotificationsActionClicked: () -> Unit = {}

	/**
	 * The pager and ZMTopTabBarScrollable both use this one state, which links tab selection to
	 * the page shown.
	 */
	val pagerState = PagerState()

	init {
		composeView.layoutParams = ViewGroup.MarginLayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		)
		setupView(composeView)

		composeView.setContent {
			AppTheme {
				Box(
					Modifier.fillMaxSize()
				) {
					Column(
						Modifier.fillMaxSize()
					) {
						renderTopBar()
						renderContent()
					}
				}
				// The alert is drawn only when a handler is set and it reports itself visible.
				// Because it comes after the Box, it is drawn over the content.
				alertHandler?.takeIf { it.isVisible() }?.also { handler ->
					alertFromHandler(handler)
				}
				FilterBottomSheet(
					handler = filterBottomSheetHandler,
					allText = stringResource(StringIds.filterAllChipName),
					title = stringResource(StringIds.filterPickerLabel),
					buttonText = stringResource(StringIds.filterSelectMessage)
				)
			}
		}
	}

	@Composable
	private fun renderContent() {
		val count = viewModels.size
		// Pulling down calls onRequestDataUpdate. The indicator keeps spinning for as long as
		// fetchingCategories stays true.
		val pullRefreshState = rememberPullRefreshState(
			refreshing = fetchingCategories,
			onRefresh = onRequestDataUpdate
		)
		Box(
			Modifier
				.fillMaxSize()
				.pullRefresh(pullRefreshState),
			contentAlignment = Alignment.TopCenter
		) {
			if (viewModels.isNotEmpty()) {
				HorizontalPager(
					count = count,
					modifier = Modifier
						.fillMaxSize(),
					state = pagerState,
					key = { computeItemKey(it) },
				) { i ->
					renderTabPage(i)
				}
			}
			PullRefreshIndicator(
				refreshing = fetchingCategories,
				state = pullRefreshState
			)
			// The empty text appears only once fetching has finished and the list is still empty,
			// so during a first load only the indicator shows.
			if (!fetchingCategories && viewModels.isEmpty()) {
				EmptyText(Modifier)
			}
		}
	}

	@Composable
	private fun renderTabPage(i: Int) {
		// getOrNull makes the page render nothing when the index runs past the list, for example
		// while the list is shrinking.
		viewModels.getOrNull(i)?.also {
			CareerListPage(it)
		}
	}

	private fun computeItemKey(i: Int): Any {
		// An index that is out of range falls back to the last item. With three models, index 5
		// gives the third model's category id. An empty list gives a new random UUID on each call.
		val item = viewModels.getOrNull(i) ?: viewModels.lastOrNull()
		return item?.category?.id ?: UUID.randomUUID()
	}

	val currentPage: Int
		get() = pagerState.currentPage

	@Composable
	private fun renderTopBar() {
		// The remembered value is re-read on ON_START, so a notifications setting changed
		// elsewhere shows up when the screen returns.
		val (notificationsEnabled, setNotificationsEnabled) = remember {
			mutableStateOf(AppConfig.isNotificationsEnabled())
		}
		OnLocalLifecycleEvent { _, event ->
			when (event) {
				Lifecycle.Event.ON_START -> {
					setNotificationsEnabled(
						AppConfig.isNotificationsEnabled()
					)
				}

				else -> {}
			}
		}
		Column(
			Modifier.fillMaxWidth()
		) {
			// The back button takes precedence over the notifications button. If neither is shown,
			// the bar gets no navigation icon.
			val leadingContent: (@Composable () -> Unit)? = if (showBackButton) {
				{
					backButton {
						onBackButtonClicked()
					}
				}
			} else if (notificationsEnabled) {
				{
					TopAppBarNotificationsButton {
						onNotificationsActionClicked()
					}
				}
			} else {
				null
			}
			topAppBarAndStatusBarWithPartShadow(
				title = CareerItemsComposables.careerTitleText,
				navigationIcon = leadingContent,
				actions = {
					if (AppConfig.currentUserSettings.careersFilterEnabled) {
						FilterTopBarIconButton(filterBottomSheetHandler)
					}
				},
				shadowAlpha = 0f
			)
			// derivedStateOf reads viewModels, so the tabs are rebuilt whenever that list is
			// replaced.
			val tabs by remember {
				derivedStateOf {
					buildTabItems()
				}
			}
			if (tabs.isNotEmpty()) {
				ZMTopTabBarScrollable(
					modifier = Modifier.fillMaxWidth(),
					items = tabs,
					pagerState = pagerState
				)
			}
		}
	}

	private fun buildTabItems(): List<ZMTopTabBarItem> {
		return viewModels.map {
			ZMTopTabBarItem(
				it.category.title
			)
		}
	}
}
