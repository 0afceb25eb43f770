package documents

import app.core.AlertDialog
import app.ixvario.model.Document
import app.ixvario.model.InfoItem
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.networking.requests.SendRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.pdf.PdfViewerScreen
import app.main.StringIds
import util.getLocalizedString
import app.util.jsonObjectOf
import util.optBooleanOrNull

/**
 * The constructor is protected; instances come from factory, which defaults to createDefault.
 */
open class DocumentsScreen protected constructor() : DeferredActionScreen() {

    protected val view: DocumentsScreenView by lazy { DocumentsScreenView(context, this) }

    private var content: InfoItem? = null
    private var magazineRequest: MagazineRequest? = null
    private var onlineOnlyRequest: NetworkRequest? = null

    override fun contentView(): DocumentsScreenView = view

    override fun onAppear() {
        super.onAppear()

        // A null parentContainer gives null, not false, so the back button stays hidden.
        view.setShowBackButton(parentContainer?.isAtRoot() == false)

        view.setOnBackButtonClicked(::goBack)
        view.setOnRefreshPulled(::onRefresh)
        view.setOnDocumentClicked(::onDocumentSelected)
        view.setOnOnlineOnlyClicked(::setOnlineOnly)
        view.setShowTitleHeaderLine(false)
        view.setUseImagePlaceHolder(true)
        
        loadMagazine()
    }

    override fun onDisappear() {
        super.onDisappear()

        view.setAlertHandler(null)
    }

    private fun onContentLoaded(result: InfoItem) {
        view.setRefreshing(false)
        content = result
        applyContent()
        view.setLoaded(true)
    }

    override fun onDestroy() {
        super.onDestroy()

        magazineRequest?.cancel()
    }

    private fun onLoadFailed(code: Int) {
        view.setRefreshing(false)
        showLoadFailed(code)
    }

    /**
     * Open so subclasses can present load failures differently; Retry reloads the magazine.
     */
    open fun showLoadFailed(code: Int) {
        val alertHandler = view

        val alert = AlertDialog().apply {
            setTitle(getLocalizedString(context, StringIds.loadFailedTitle))
            setMessage(getLocalizedString(context, StringIds.loadFailedMessage))
            setPositiveButton(getLocalizedString(context, StringIds.retry)) {
                onRetry()
            }
            setNegativeButton(getLocalizedString(context, StringIds.cancel)) {
                // Cancel leaves the screen rather than only closing the dialog.
                dismissAlert()
            }
        }

        alertHandler.setAlertHandler(alert)
    }

    private fun dismissAlert() {
        parentContainer?.pop()
    }

    private fun onRetry() {
        loadMagazine()
    }

    private fun applyContent() {
        content?.let {
            view.setImageUrl(it.imageUrl)
            view.setTitle(it.title)
            view.setPlainText(it.plainText)
            view.setOnlineOnly(it.isOnlineOnly)
            // Items are replaced, not appended, so a refresh never duplicates documents.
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
        // Cancels any load still in flight before refresh or retry starts a new one.
        magazineRequest?.cancel()

        view.setRefreshing(true)

        // Constructing the request starts it; the field only keeps a handle for cancelling.
        magazineRequest = MagazineRequest(
                ::onContentLoaded,
                ::onLoadFailed
        )
    }

    private fun onDocumentSelected(document: Document) {
        parentContainer?.push(PdfViewerScreen(document.title, document.url, false, false))
    }
    
    /**
     * Send the Online Only setting to the server.
     * On success, update the local InfoItem with the returned state.
     * On failure, reset the switch to the loaded state and show an alert that retries.
     */
    private fun setOnlineOnly(isOnlineOnly: Boolean) {
        // Cancels an earlier toggle request so a quick second toggle replaces it.
        onlineOnlyRequest?.cancel()
        
        view.setLoadingInOverlay(true)

        // Optimistically update UI
        view.setOnlineOnly(isOnlineOnly)
        
        onlineOnlyRequest = SendRequest(
            endPoint = "magazine/online-only",
            buildRequest = { post(it) },
            paramMap = jsonObjectOf("onlineOnly" to isOnlineOnly),
            onSuccessHandler = {
                it.optBooleanOrNull("isOnlineOnly")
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
        view.setLoadingInOverlay(false)
        view.setOnlineOnly(result)
        
        // Update local InfoItem
        content?.isOnlineOnly = result
    }
    
    private fun onOnlineOnlyFailure(isOnlineOnly: Boolean) {
        view.setLoadingInOverlay(false)
        
        // Revert the switch to the loaded state
        view.setOnlineOnly(content?.isOnlineOnly == true)
        
        // Show error
        view.setAlertHandler(AlertDialog.retryCancelDialog(onRetryClicked = {
            onAlertAction(isOnlineOnly)
        }))
    }
    
    private fun onAlertAction(isOnlineOnly: Boolean) {
        setOnlineOnly(isOnlineOnly)
    }

    companion object {
        /**
         * Only code inside DocumentsScreen can reassign factory.
         */
        var factory: () -> DocumentsScreen = ::createDefault
            private set

        fun createDefault(): DocumentsScreen = DocumentsScreen()
    }
}
