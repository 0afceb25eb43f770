/*
 * Fetches a help page from the server and shows its title, image and HTML text. Every start,
 * pull-to-refresh and retry goes through loadPage. Before issuing a new request, loadPage cancels
 * the one held in activeRequest, and onDestroy cancels any request still running. A load error
 * opens a dialog offering retry or closing the screen.
 */
package app.help

import app.core.AlertDialog
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPage
import nl.fentevex.base.screens.textpage.TextPageScreenView
import org.json.JSONObject

/**
 * Screen showing help information from the server.
 */
class HelpScreen : DeferredActionScreen() {

    /**
     * Holds the latest request so that a reload or onDestroy can cancel it.
     */
    private var activeRequest: ItemListRequest<TextPage>? = null

    /**
     * Lazy, so createView and every callback share the same view instance.
     */
    private val pageView: TextPageScreenView by lazy {
        TextPageScreenView(context, this)
    }

    override fun createView(): TextPageScreenView = pageView

    /**
     * Callbacks are attached before loadPage, and the page is fetched again on each start.
     */
    override fun onStart() {
        super.onStart()

        pageView.onBackButtonClicked = { goBack() }
        pageView.onRefreshPulled = { pullRefresh() }

        loadPage()
    }

    /**
     * Drops any open alert when the screen pauses.
     */
    override fun onPause() {
        super.onPause()
        pageView.alertHandler = null
    }

    override fun onDestroy() {
        super.onDestroy()
        activeRequest?.cancel()
    }

    /**
     * isRefreshing stays true until showTextPage or showLoadError clears it.
     */
    private fun loadPage() {
        activeRequest?.cancel()
        pageView.isRefreshing = true

        // Uses the relative path "needHelpScreen" without authentication. The parser maps each
        // JSON object to a TextPage.
        activeRequest = ItemListRequest(
            url = "needHelpScreen",
            parser = { parseTextPage(it) },
            authenticated = false,
            onSuccess = { showTextPage(it) },
            onError = { msg, code -> showLoadError(msg, code) }
        )
    }

    private fun parseTextPage(obj: JSONObject): TextPage {
        return TextPage(obj)
    }

    private fun showTextPage(textPage: TextPage) {
        pageView.isRefreshing = false
        pageView.appBarTitle = textPage.getTitle()
        pageView.imageUrl = textPage.getImageUrl()
        pageView.setHtmlText(textPage.getText())
    }

    /**
     * Ignores both the server message and the status code; the dialog always shows the fixed
     * needHelpError strings.
     */
    private fun showLoadError(message: String, statusCode: Int?) {
        pageView.isRefreshing = false
        pageView.alertHandler = AlertDialog().apply {
            text = getStringResource(context, StringIds.needHelpErrorText)
            title = getStringResource(context, StringIds.needHelpErrorTitle)
            // Retrying goes through loadPage, which cancels any leftover request and shows the
            // refresh indicator again.
            setConfirmButton(getStringResource(context, StringIds.retry)) {
                retryLoad()
            }
            setCancelButton(getStringResource(context, StringIds.close)) {
                closeScreen()
            }
        }
    }

    private fun retryLoad() {
        loadPage()
    }

    private fun closeScreen() {
        parentContainer?.pop()
    }

    private fun goBack() {
        parentContainer?.pop()
    }

    private fun pullRefresh() {
        loadPage()
    }
}
