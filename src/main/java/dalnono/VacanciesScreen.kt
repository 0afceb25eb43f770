/*
 * Hosts the tabbed vacancies screen and wires its view, pages and refresh triggers together. One
 * selector is created here and handed to the view and to the pages. Its callback refreshes the
 * screen, and so does every VacancyCreatedEvent from the event bus. onCreate connects the view's
 * button callbacks to navigation on the parent container. onDestroy cancels the selector's
 * request.
 */
package dalnono

import androidx.lifecycle.lifecycleScope
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import app.priviria.chats.PriviRiaChatsPage
import app.core.EventBus2
import app.guest.filter.FilterBottomSheet
import priviria.PriviRiaRepository
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import priviria.vacancies.list.MyVacanciesPage
import nl.fentevex.base.screens.textpage.TextPageScreen
import priviria.vacancies.post.PostVacancyActivity
import app.priviria.vacancies.PriviRiaVacancySelector

/**
 * Vacancies screen with two pages: the filter page first, then a second page picked by
 * PriviRiaRepository.canAddVacancy.
 */
class VacanciesScreen(
	private val mode: Int = 0
) : BaseScreen() {

	/**
	 * The reference to onFilterChanged means every filter change from the selector calls
	 * refresh().
	 */
	private val filterHandler = PriviRiaVacancySelector(::onFilterChanged)
	override val screenView by lazy { createView(this) }

	/**
	 * Built lazily, so PriviRiaRepository.canAddVacancy is read once, when tabs is first accessed.
	 * Later changes to the flag do not alter the tab list.
	 */
	private val adapters by lazy { createAdapters(this) }

	init {

		// reload the pages whenever a vacancy was posted or edited
		lifecycleScope.launch {
			// collectLatest cancels a reload still running when a newer event arrives;
			// ensureActive skips the reload if that already happened.
			EventBus2.events.filterIsInstance<VacancyCreatedEvent>().collectLatest { _ ->
				currentCoroutineContext().ensureActive()
				refresh()
			}
		}
	}

	override fun onCreate() {
		super.onCreate()
		// Reading screenView here builds the lazy view if it does not exist yet, so the callbacks
		// are set on the same instance the screen uses.
		screenView.onBackButtonClicked = { onBackPressed(this) }
		screenView.onInfoButtonClicked = { onInfoClicked(this) }
		screenView.onAddVacancyButtonClicked = { onAddVacancyClicked(this) }
	}

	override val tabs: List<BaseScreen2> get() {
		return adapters
	}

	override fun onDestroy() {
		super.onDestroy()
		// Stops any selector request still running, so its callback cannot refresh a destroyed
		// screen.
		filterHandler.cancelRequest()
	}

	private fun onAddVacancyClicked(self: VacanciesScreen) {
		self.parentContainer?.push(PostVacancyActivity())
	}

	private fun onFilterChanged() {
		refresh()
	}

	private fun onInfoClicked(self: VacanciesScreen) {
		// Opens a text page loaded from this request path, flagged as requiring login.
		self.parentContainer?.push(TextPageScreen(requestUrlPath = "priviria/vacancies/info", requiresLogin = true))
	}

	private fun onBackPressed(self: VacanciesScreen) {
		self.parentContainer?.pop()
	}

	private fun createView(self: VacanciesScreen): PriviRiaVacanciesScreenView {
		return PriviRiaVacanciesScreenView(
			context = self.context,
			lifecycleOwner = self,
			mode = self.mode,
			filterBottomSheetHandler = self.filterHandler
		)
	}

	private fun createAdapters(self: VacanciesScreen): List<BaseScreen2> {
		return listOfNotNull(
			FilterBottomSheet(
				context = self.context,
				lifecycleOwner = self,
				filterBottomSheetHandler = self.filterHandler
			),
			when(PriviRiaRepository.canAddVacancy) {
				// listOfNotNull drops this null entry. For example, with the flag null the list
				// holds only the filter page, so tabs.size is 1.
				null -> null
				true -> MyVacanciesPage(
					context = self.context,
					lifecycleOwner = self,
					filterBottomSheetHandler = self.filterHandler
				)
				// A user who cannot add vacancies gets the chats page as the second tab instead of
				// their own vacancies.
				false -> PriviRiaChatsPage(
					context = self.context,
					lifecycleOwner = self
				)
			}
		)
	}
}
