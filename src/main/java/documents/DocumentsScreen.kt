/*
 * Shows a magazine's info item (image, title, text, online-only flag) and its documents, and lets
 * the user open a document or change the online-only setting on the server. installInsetsListener
 * wires the view's callbacks and starts loadMagazine, and MagazineRequest reports back through
 * onContentLoaded or onLoadFailed. Loaded data is kept in content, and applyContent copies it into
 * the view. The online-only switch updates the view at once and posts the new value; the outcome
 * either stores the server's value or falls back to content. Starting a request cancels the
 * earlier one of the same kind, and onDestroy cancels both.
 */
package documents

import app.core.AlertDialog
import app.ixvario.model.Document
import app.ixvario.model.InfoItem
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.JsonRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.pdf.PdfViewerScreen
import app.main.StringIds
import app.util.getStringResource
import util.jsonObjectOf
import app.util.getBooleanOrThrow

open class DocumentsScreen protected constructor() : DeferredActionScreen() {

    /**
     * Created on first access, and createView returns this same instance, so every callback and
     * property below works on one view.
     */
    override val view: DocumentsScreenView by lazy { DocumentsScreenView(context, this) }

    /**
     * Null until the first successful load, so applyContent does nothing before then and a failed
     * toggle reverts the switch to off.
     */
    private var content: InfoItem? = null
    private var magazineRequest: MagazineRequest? = null
    private var onlineOnlyRequest: NetworkRequest? = null

    override fun createView(): DocumentsScreenView = view

    override fun installInsetsListener() {
        super.installInsetsListener()

        // A null parentContainer gives null, not false, so the back button stays hidden.
        view.showBackButton = parentContainer?.isAtRoot() == false

        view.onBackButtonClicked = ::goBack
        view.onRefreshPulled = ::onRefresh
        view.onDocumentClicked = ::onDocumentSelected
        view.onOnlineOnlyClicked = ::setOnlineOnly
        view.showTitleHeaderLine = false
        view.useImagePlaceHolder = true
        
        // Every call starts a new load, cancelling any one still held.
        loadMagazine()
    }

    override fun onPause() {
        super.onPause()

        view.alertHandler = null
    }

    private fun onContentLoaded(result: InfoItem) {
        view.isRefreshing = false
        content = result
        applyContent()
        // Set only after applyContent, so it becomes true once the fields are in the view.
        view.isLoaded = true
    }

    override fun onDestroy() {
        super.onDestroy()

        magazineRequest?.cancel()
        onlineOnlyRequest?.cancel()
    }

    private fun onLoadFailed(code: Int) {
        view.isRefreshing = false
        showLoadFailed(code)
    }

    /**
     * Open so subclasses can replace the failure UI; the code is not used here and is -1 for
     * exceptions. Retry reloads, and cancel pops this screen.
     */
    open fun showLoadFailed(code: Int) {
        val alertHandler = view

        val alert = AlertDialog().apply {
            title = getStringResource(context, StringIds.loadFailedTitle)
            text = getStringResource(context, StringIds.loadFailedMessage)
            setConfirmButton(getStringResource(context, StringIds.retry)) {
                onRetry()
            }
            setCancelButton(getStringResource(context, StringIds.cancel)) {
                dismissAlert()
            }
        }

        alertHandler.alertHandler = alert
    }

    private fun dismissAlert() {
        parentContainer?.pop()
    }

    private fun onRetry() {
        loadMagazine()
    }

    private fun applyContent() {
        content?.let {
            view.imageUrl = it.image
            view.title = it.title
            view.plainText = it.text
            view.isOnlineOnly = it.isOnlineOnly
            // Clearing first replaces the list, so a refresh does not append the same documents
            // again.
            view.items.clear()
            view.items.addAll(it.documents)
        }
    }

    private fun goBack() {
        parentContainer?.pop()
    }

    private fun onRefresh() {
        loadMagazine()
    }

    private fun loadMagazine() {
        magazineRequest?.cancel()

        view.isRefreshing = true

        // Building the request sends it, so assigning it here is the whole load.
        magazineRequest = MagazineRequest(
                ::onContentLoaded,
                ::onLoadFailed
        )
    }

    private fun onDocumentSelected(document: Document) {
        // Opens the selected document's file in a PDF viewer pushed onto the parent container.
        parentContainer?.push(PdfViewerScreen(document.title, document.document, false, false))
    }
    
    /**
     * Send the Online Only setting to the server.
     * On success, update the local InfoItem with the returned state.
     * On failure, reset the switch to the loaded state and show an alert that retries.
     */
    private fun setOnlineOnly(isOnlineOnly: Boolean) {
        onlineOnlyRequest?.cancel()
        
        view.isLoadingInOverlay = true

        // Optimistically update UI
        view.isOnlineOnly = isOnlineOnly
        
        // Posts {"onlineOnly": value}, and a successful response is read through its boolean
        // isOnlineOnly field.
        onlineOnlyRequest = JsonRequest2(
            path = "magazine/online-only",
            method = { post(it) },
            body = jsonObjectOf("onlineOnly" to isOnlineOnly),
            parseResponseFunction = {
                it.getBooleanOrThrow("isOnlineOnly")
            },
            onSuccess = { result ->
                onOnlineOnlySuccess(result)
            },
            onFailure = { _, _ ->
                onOnlineOnlyFailure(isOnlineOnly)
            }
        )
    }
    
    private fun onOnlineOnlySuccess(result: Boolean) {
        view.isLoadingInOverlay = false
        // The server's answer wins: if the user turns the switch on and the server returns false,
        // both the switch and content show false.
        view.isOnlineOnly = result
        
        // Update local InfoItem
        content?.isOnlineOnly = result
    }
    
    private fun onOnlineOnlyFailure(isOnlineOnly: Boolean) {
        view.isLoadingInOverlay = false
        
        // Revert the switch to the loaded state
        view.isOnlineOnly = content?.isOnlineOnly == true
        
        // Show error
        view.alertHandler = (AlertDialog.retryCancelDialog(onRetryClicked = {
            onAlertAction(isOnlineOnly)
        }))
    }
    
    /**
     * Retry resends the value the user asked for, not the reverted one.
     */
    private fun onAlertAction(isOnlineOnly: Boolean) {
        setOnlineOnly(isOnlineOnly)
    }

    companion object {
        /**
         * Defaults to createDefault, and only the companion can replace it; the protected
         * constructor leaves outside code to go through this factory.
         */
        var factory: () -> DocumentsScreen = ::createDefault
            private set

        fun createDefault(): DocumentsScreen = DocumentsScreen()
    }
}
