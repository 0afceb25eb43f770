/*
 * Hosts a survey flow. It lazily builds SurveyQuestionsScreenView as its view and wires that
 * view's close and submit callbacks. It maps the back button onto question navigation. It owns at
 * most one form post request and cancels it on resubmit and on destroy.
 */
package survey

import app.forms.FormPostRequest
import app.forms2.FormItem
import app.bottomnav.BottomBarFragment
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.screens.ScreenView

class SurveyScreen(private val survey: FormItem) : DeferredActionScreen() {

    private var pendingRequest: FormPostRequest? = null

    /**
     * Built on first access, and later reads return the same instance.
     */
    private val viewModel by lazy {
        SurveyQuestionsScreenView(getContext(), this, survey)
    }

    override fun createView(): ScreenView {
        return viewModel
    }

    /**
     * Any earlier request is cancelled first, so repeated submits leave only the newest callbacks
     * live. The overlay is cleared on both success and failure. A null form id becomes an empty
     * string.
     */
    private fun submitSurvey() {
        viewModel.loadingInOverlay = true
        pendingRequest?.cancel()
        pendingRequest = FormPostRequest(
            formId = survey.form.id.orEmpty(),
            body = survey.form.toFieldMap(),
            onSuccess = {
                viewModel.loadingInOverlay = false
                viewModel.showSubmittedDialog()
            },
            onFailure = {
                viewModel.loadingInOverlay = false
                viewModel.showAlertDialog()
            }
        )
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        // Closing replaces the navigation root with the bottom-bar screen instead of popping back.
        viewModel.closeSurvey = {
            parentContainer?.navigateToNewRoot(BottomBarFragment())
        }
        viewModel.submitSurvey = ::submitSurvey
    }

    override fun onBackPressed(): Boolean {
        // On the first question, a required survey falls through to default back handling, while
        // an optional one asks for confirmation. On later questions, back steps one question back.
        // Every path except the required case consumes the event.
        if(viewModel.firstQuestion) {
            if(viewModel.survey.required){
                return super.onBackPressed()
            }
            viewModel.surveyCloseDialogVisible = true
        } else {
            viewModel.questionIndex -= 1
        }

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        pendingRequest?.cancel()
    }

}
