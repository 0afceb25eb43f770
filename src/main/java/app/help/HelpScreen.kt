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
     * Each load cancels this before replacing it, so only the latest load stays active.
     */
    private var activeRequest: ItemListRequest? = null

    private val pageView: TextPageScreenView by lazy {
        TextPageScreenView(context, this)
    }

    override fun createView(): TextPageScreenView = pageView

    /**
     * This runs on every start, so coming back to the screen fetches the page again.
     */
    override fun restoreInsets() {
        super.restoreInsets()

        pageView.onBackButtonClicked = { goBack() }
        pageView.onRefreshPulled = { pullRefresh() }

        loadPage()
    }

    override fun onPause() {
        super.onPause()
        // A shown error alert is dropped on pause and is not shown again on its own.
        pageView.alertHandler = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // No load outlives the screen.
        activeRequest?.cancel()
    }

    private fun loadPage() {
        activeRequest?.cancel()
        pageView.refreshing = true

        activeRequest = ItemListRequest(
            apiPath = "needHelpScreen",
            factoryFunction = { parseTextPage(it) },
            showsDialog = false,
            onResult = { showTextPage(it) },
            onRequestError = { msg, code -> showLoadError(msg, code) }
        )
    }

    private fun parseTextPage(obj: JSONObject): TextPage {
        return TextPage(obj)
    }

    private fun showTextPage(textPage: TextPage) {
        pageView.refreshing = false
        pageView.appBarTitle = textPage.title
        pageView.imageUrl = textPage.imageUrl
        pageView.htmlText = textPage.text
    }

    private fun showLoadError(message: String, statusCode: Int?) {
        // Refreshing is cleared on both success and error, so the pull-to-refresh indicator never
        // stays on.
        pageView.refreshing = false
        // Retry runs the same load again. Close leaves the screen the same way the back button
        // does.
        pageView.alertHandler = AlertDialog().apply {
            setText(context getStringResource StringIds.needHelpErrorText)
            setTitle(context getStringResource StringIds.needHelpErrorTitle)
            setConfirmButton(context getStringResource StringIds.retry) {
                retryLoad()
            }
            setCancelButton(context getStringResource StringIds.close) {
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
