/*
 * A screen for reporting one dating profile, built from an id and name or from a DatingProfile or
 * DrasaLix. A lazily created FormViewModel and report view live for the screen's lifetime. The
 * view's back and submit callbacks are wired in installInsetsListener. Submit opens a confirmation
 * dialog, and confirming calls submitReport, which builds a DatingReportRequest from the view's
 * reason text and images. Success shows an OK dialog that pops the screen, and failure shows a
 * retry dialog that runs submitReport again.
 */
package dating.report

import android.content.Intent
import app.core.AlertDialog
import app.forms.FormViewModel
import app.main.StringIds
import app.match.DrasaLix
import app.util.getStringResource
import dating.DatingProfile
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.base.DeferredActionScreen

class DatingReportScreen(
    private val profileId: String,
    private val profileName: String
) : DeferredActionScreen() {

    constructor(datingProfile: DatingProfile) : this(
        profileId = datingProfile.id,
        profileName = datingProfile.name
    )

    constructor(drasaLix: DrasaLix) : this(
        profileId = drasaLix.profileId,
        profileName = drasaLix.title
    )

    /**
     * Created on first use and handed to the view, so the view and the screen share one form
     * state. It is disposed in onDestroy.
     */
    private val presenter: FormViewModel by lazy {
        FormViewModel(this)
    }

    private val reportView: DatingReportProfileScreenView by lazy {
        DatingReportProfileScreenView(context, this, profileId, profileName, presenter)
    }

    init {
        visibility = DeferredActionScreen.Visibility.GONE
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        reportView.onBackButtonClicked = {
            handleBackClick()
        }

        reportView.onSubmitClicked = {
            showConfirmDialog()
        }
    }

    override fun createView(): DatingReportProfileScreenView {
        return reportView
    }

    /**
     * Back first closes the image picker when the presenter reports it visible, and consumes the
     * event. Only otherwise does it go to the base screen.
     */
    override fun onBackPressed(): Boolean {
        if (presenter.isPickerVisible) {
            presenter.setPickerVisible(false)
        } else {
            return super.onBackPressed()
        }

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The presenter receives each result after the base screen has handled it.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()

        presenter.dispose()
    }

    private fun handleBackClick() {
        parentContainer?.pop()
    }

    private fun showConfirmDialog() {
        reportView.setAlertHandler(
            AlertDialog.confirmationDialog(
                context.getStringResource(StringIds.datingReportConfirmTitle),
                context.getStringResource(StringIds.datingReportConfirmMessage),
                context.getStringResource(StringIds.datingReportConfirmButton),
                onConfirmClicked = {
                    submitReport()
                }
            )
        )
    }

    /**
     * Holds the last request built by submitReport, so a later submit, such as a retry, can cancel
     * it first.
     */
    private var pendingRequest: NetworkRequest? = null

    private fun submitReport() {
        // The overlay stays up until one of the request callbacks clears it.
        reportView.setLoadingInOverlay(true)

        // Cancel a report that is still in flight before sending a new one
        pendingRequest?.cancel()

        pendingRequest = DatingReportRequest(
            profileId = profileId,
            reason = reportView.getReason().text,
            media = reportView.getImages(),
            onSuccess = {
                reportView.setLoadingInOverlay(false)

                reportView.setAlertHandler(
                    AlertDialog.okDialog(
                        context.getStringResource(StringIds.datingReportSentTitle),
                        context.getStringResource(StringIds.datingReportSentMessage)
                    ) {
                        parentContainer?.pop()
                    }
                )
            },
            onFailure = {
                reportView.setLoadingInOverlay(false)

                reportView.setAlertHandler(
                    AlertDialog.retryCancelDialog {
                        // A retry rebuilds the request from the view's current reason and images,
                        // cancelling the failed one through pendingRequest.
                        submitReport()
                    }
                )
            }
        )
    }

}
