package dalnono

import androidx.lifecycle.lifecycleScope
import app.screens.base.BaseScreen
import app.screens.base.BaseScreen2
import app.priviria.chats.PriviRiaChatsPage
import app.core.EventBus2
import filter.FilterBottomSheet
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

	private val filterHandler = PriviRiaVacancySelector(::onFilterChanged)
	/**
	 * Built on first use and shares filterHandler with the pages, so every filter change goes
	 * through one selector.
	 */
	private val view by lazy { createView(this) }

	private val adapters by lazy { createAdapters(this) }

	init {

		// reload the pages whenever a Chat event is posted
		lifecycleScope.launch {
			// collectLatest cancels a reload still running when a newer Chat event arrives;
			// ensureActive skips the reload if that already happened.
			EventBus2.events.filterIsInstance<Chat>().collectLatest { _ ->
				currentCoroutineContext().ensureActive()
				reload()
			}
		}
	}

	override fun installInsetsListener() {
		super.installInsetsListener()
		getScreenView().onBackButtonClicked = { onBackPressed(this) }
		getScreenView().onInfoButtonClicked = { onInfoClicked(this) }
		getScreenView().onAddVacancyButtonClicked = { onAddVacancyClicked(this) }
	}

	override fun getPages(): List<BaseScreen2> {
		return adapters
	}

	override fun getScreenView(): PriviRiaVacanciesScreenView {
		return view
	}

	override fun onDestroy() {
		super.onDestroy()
		// The selector is owned by this screen and is released here.
		filterHandler.dispose()
	}

	private fun onAddVacancyClicked(self: VacanciesScreen) {
		self.parentContainer?.push(PostVacancyActivity())
	}

	private fun onFilterChanged() {
		reload()
	}

	private fun onInfoClicked(self: VacanciesScreen) {
		self.parentContainer?.push(TextPageScreen(url = "priviria/vacancies/info", requiresAuthentication = true))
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
				filterHandler = self.filterHandler
			),
			when(PriviRiaRepository.canAddVacancy) {
				null -> null
				// Users who can add vacancies get their own vacancies; everyone else gets chats.
				true -> MyVacanciesPage(
					context = self.context,
					lifecycleOwner = self,
					selector = self.filterHandler
				)
				false -> PriviRiaChatsPage(
					context = self.context,
					lifecycleOwner = self
				)
			}
		)
	}
}
