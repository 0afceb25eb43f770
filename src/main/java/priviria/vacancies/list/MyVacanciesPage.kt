/*
 * Hosts the my-vacancies screen. It owns one view model, builds its list view lazily and forwards
 * pause, close, destroy and refresh events to that view model.
 */
package priviria.vacancies.list

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.priviria.vacancies.PriviRiaVacancySelector
import app.main.StringIds
import app.screens.base.BaseScreen2
import app.util.getStringResource
import app.dalnono.VacancyDetailPresenter
import dalnono.PriviRiaVacancy

class MyVacanciesPage(
    private val context: Context,
    lifecycleOwner: LifecycleOwner,
    private val filterBottomSheetHandler: PriviRiaVacancySelector
) : BaseScreen2() {

    private val viewModel = MyVacanciesViewModel(context, lifecycleOwner, filterBottomSheetHandler)

    override fun onPause() {
        super.onPause()
        viewModel.pause()
    }

    override fun onClose() {
        super.onClose()
        // Every close starts a new fetch of the vacancies.
        viewModel.fetchVacancies()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.destroy()
    }

    override fun getTitle(context: Context) = getStringResource(context, StringIds.my_vacancies_title)

    override fun createContent() = listView

    fun openItem(item: PriviRiaVacancy) {
        // If no navigator is attached, the tap does nothing.
        navigator?.push(app.dalnono.VacancyDetailPresenter(item, false))
    }

    /**
     * The view is built on first use, so createContent returns the same view, bound to this page
     * and its view model, each time.
     */
    private val listView by lazy { createListView(this) }
    private fun createListView(page: MyVacanciesPage):  MyVacanciesListView {
        return MyVacanciesListView(page, viewModel)
    }

    override fun onRefresh() {
        super.onRefresh()
        viewModel.refresh()
    }
}
