/*
 * A form screen for posting a vacancy: it builds a view bound to a FormViewModel and wires the
 * view's back, category-picker and submit callbacks. On submit it sends the trimmed form values as
 * a VacancyPostRequest. On success it posts VacancyCreatedEvent and pops the screen; on failure it
 * clears the loading overlay and shows either a retry dialog or an error-message dialog.
 */
package priviria.vacancies.post

import android.content.Intent
import app.core.AlertDialog
import app.core.EventBus
import app.forms.FormViewModel
import app.main.StringIds
import app.picker.RequestSelectionScreen
import app.util.getStringResource
import dalnono.PriviRiaVacancyCategory
import dalnono.VacancyCreatedEvent
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen

open class PostVacancyActivity : DeferredActionScreen() {
    /**
     * Lazy so that `this` is handed to the view model only on first use, once the screen exists;
     * onDestroy disposes it.
     */
    private val presenterLazy = lazy { FormViewModel(this) }
    protected val presenter by presenterLazy

    protected var request: NetworkRequest? = null

    /**
     * Built from presenter on first access; createView returns this same instance, so repeated
     * calls never create a second view.
     */
    private val viewLazy = lazy { PriviRiaPostVacancyScreenView(context, this, presenter) }
    override val view by viewLazy

    /**
     * Null by default, so the request goes to the collection path; a subclass can override it to
     * target an existing vacancy, which also adds the useExistingImage flag.
     */
    open val vacancyId: String? = null

    override fun createView(): PriviRiaPostVacancyScreenView
        = view

    override fun installInsetsListener() {
        super.installInsetsListener()
        view.onBackButtonClicked = {
            parentContainer?.pop()
        }
        // Preselects the current category; the result is cast with as?, so a selected item that is
        // not a PriviRiaVacancyCategory clears the category to null.
        view.onCategoryPickerClicked = {
            parentContainer?.push(RequestSelectionScreen(
                title = context.getStringResource(StringIds.vacancyCategoryPickerTitle),
                requestUrlPath = "priviria/vacancy-categories",
                parseItemFunction = PriviRiaVacancyCategory.Parser::parse,
                selectedItem = view.category,
                onSelected = { view.category = it as? PriviRiaVacancyCategory },
            ))
        }
        view.onSubmitButtonClicked = ::submit
    }

    /**
     * While the presenter's picker is visible, back only hides it and returns true to consume the
     * event; otherwise normal back handling applies.
     */
    override fun onBackPressed(): Boolean =
        if (presenter.isPickerVisible) {
            presenter.setPickerVisible(false)
            true
        }
        else super.onBackPressed()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.dispose()
    }


    // region Actions

    private fun submit() {
        // Every callback below resets this flag, so the overlay stays up until the request reports
        // an outcome.
        view.loadingInOverlay = true

        // Each call replaces the held request, including calls from the retry button, which
        // rebuild it from the current form values.
        request = VacancyPostRequest(
            vacancyId = vacancyId,
            category = view.category,
            title = view.title.value.trim(),
            subtitle = view.subtitle.value.trim(),
            description = view.description.value.trim(),
            image = view.image,
            onSuccess = { createdVacancy ->
                view.loadingInOverlay = false
                EventBus.post(VacancyCreatedEvent())
                parentContainer?.pop()
            },
            onFailure = {
                view.loadingInOverlay = false
                view.alertHandler = AlertDialog.retryCancelDialog(
                    onRetryClicked = { submit() })
            },
            onFailureWithMessage = {
                view.loadingInOverlay = false
                view.alertHandler = AlertDialog.okDialog(
                    title = context.getStringResource(StringIds.errorTitle),
                    text = it)
            },
        )
    }

    // endregion
}
