/*
 * Hosts the post-news form. After the user confirms, the screen sends a PostNewsRequest built from
 * the view's inputs. The FormViewModel holds a loading flag for the request and the picker
 * visibility, and it receives activity results. On success the screen posts NewsPostedEvent and
 * closes; on failure it offers a retry. Only one request is tracked at a time.
 */
package app.newspost

import android.content.Intent
import app.core.AlertDialog
import app.core.EventBus2
import app.forms.FormViewModel
import app.main.StringIds
import app.screens.ScreenView
import app.util.getStringResource
import nl.fentevex.base.screens.base.DeferredActionScreen

class PostNewsScreen : DeferredActionScreen() {
    /**
     * Both are lazy; the view takes the presenter, so the first access to view also creates the
     * presenter.
     */
    private val viewLazy = lazy {
        PostNewsScreenView(context, this, presenter)
    }
    override val view: PostNewsScreenView by viewLazy
    private val presenterLazy = lazy {
        FormViewModel(
            this
        )
    }
    private val presenter by presenterLazy

    private var currentRequest: PostNewsRequest?= null

    init {
        visibility = Visibility.GONE
    }

    override fun installInsetsListener() {
        super.installInsetsListener()

        view.onBackButtonClicked = {
            parentContainer?.pop()
        }

        view.onSubmitButtonClicked = ::onSubmitButtonClicked
    }

    private fun onSubmitButtonClicked() {
        val alert = AlertDialog()
        alert.setText(context.getStringResource(StringIds.post_news_confirm_text))
        alert.setTitle(context.getStringResource(StringIds.post_news_confirm_title))
        alert.confirmButtonText = getStringResource(context, StringIds.post_news_confirm_button)
        // Only confirming submits; cancel just dismisses the dialog.
        alert.confirmAction = ::submit
        alert.cancelButtonText = getStringResource(context, StringIds.cancel)
        alert.cancelAction = {
            alert.dismissAction()
        }

        alert.resetDismissAction()
        view.alertHandler = alert
    }

    private fun submit() {
        presenter.setPhotoLoading(true)
        // The previous request is cancelled before the constructor sends a new one, so a retry
        // does not leave two uploads tracked.
        currentRequest?.cancel()
        // The image list is passed unfiltered; the request keeps only locally picked images.
        currentRequest = PostNewsRequest(view.titleInput.text, view.publicationDateInput, view.imagesInput, view.textInput.text, {
            onRequestSuccess()
        }, {
            onRequestFailure()
        })
    }

    private fun onRequestSuccess() {
        presenter.setPhotoLoading(false)
        EventBus2.post(NewsPostedEvent())
        parentContainer?.pop()
    }

    private fun onRequestFailure() {
        presenter.setPhotoLoading(false)
        val alert = AlertDialog()
        alert.setText(context.getStringResource(StringIds.post_news_failed_text))
        alert.setTitle(context.getStringResource(StringIds.post_news_failed_title))
        // Retry calls submit directly and skips the confirmation dialog.
        alert.setConfirmButton(context.getStringResource(StringIds.retry)) {
            submit()
        }
        alert.setCancelButton(context.getStringResource(StringIds.cancel)) {}

        view.alertHandler = alert
    }

    override fun createView(): ScreenView {
        return view
    }

    override fun onBackPressed(): Boolean {
        // While the image picker is open, back closes the picker and consumes the press instead of
        // leaving the screen.
        if(presenter.isPickerVisible) {
            presenter.setPickerVisible(false)
            return true
        }
        return super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any in-flight upload is cancelled before the presenter is disposed.
        currentRequest?.cancel()
        presenter.dispose()
    }
}
