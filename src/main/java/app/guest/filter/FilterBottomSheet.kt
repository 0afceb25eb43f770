/*
 * Shows a closable screen listing PriviRia vacancies through a lazily built list view backed by a
 * PriviRiaVacanciesViewModel. Each lifecycle callback forwards to one presenter call: pause,
 * reload on close, destroy and refresh. selectItem opens a vacancy's detail on the navigator.
 */
package app.guest.filter

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.priviria.vacancies.PriviRiaVacancySelector
import app.main.StringIds
import app.screens.base.BaseScreen2
import util.getStringResource
import dalnono.PriviRiaVacancy
import app.dalnono.VacancyDetailPresenter

class FilterBottomSheet(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    filterBottomSheetHandler: PriviRiaVacancySelector
) : BaseScreen2() {

    /**
     * The constructor arguments reach only this presenter; the screen keeps no other reference to
     * them.
     */
    private val presenter: PriviRiaVacanciesViewModel = PriviRiaVacanciesViewModel(context, lifecycleOwner, filterBottomSheetHandler)

    /**
     * Built on the first createContent call and then reused.
     */
    private val adapter: PriviRiaVacanciesListPageView by lazy {
        createAdapter()
    }

    private fun createAdapter(): PriviRiaVacanciesListPageView {
        return PriviRiaVacanciesListPageView(this, presenter)
    }

    override fun onPause() {
        super.onPause()

        presenter.pause()
    }

    /**
     * Closing reloads the presenter without tearing it down; teardown happens only in onDestroy.
     */
    override fun onClose() {
        super.onClose()

        presenter.reload()
    }

    override fun onDestroy() {
        super.onDestroy()

        presenter.destroy()
    }

    override fun onRefresh() {
        super.onRefresh()

        presenter.refresh()
    }

    override fun getTitle(context: Context): String {
        return getStringResource(context, StringIds.priviRiaVacanciesTitle)
    }

    override fun createContent(): PriviRiaVacanciesListPageView {
        return adapter
    }

     /**
      * Passes true with the vacancy; nothing happens when navigator is null.
      */
     fun selectItem(item : PriviRiaVacancy) {
         navigator?.push(VacancyDetailPresenter(item, true))
    }



}
