/*
 * Shows one text page fetched from a relative URL path. loadPage builds an ItemListRequest that
 * parses the JSON into a TextPage and, on success, fills pageView. The first load starts from
 * installInsetsListener; pull-to-refresh and the error dialog's retry go down the same path, and
 * its cancel button leaves the screen. Each new load, and onDestroy, cancels the previous request.
 */
package nl.fentevex.base.screens.textpage

import app.core.AlertDialog
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import org.json.JSONObject
import app.main.StringIds
import util.getStringResource

/**
 * requiresLogin becomes the request's authenticated flag and defaults to false.
 */
open class TextPageScreen(private val requestUrlPath: String, private val requiresLogin: Boolean = false) :
    DeferredActionScreen() {

    private var loaded = false
    protected val pageView: TextPageScreenView by lazy { createPageView() }
    private var request: ItemListRequest<TextPage>? = null

    override fun installInsetsListener() {
        super.installInsetsListener()
        pageView.onBackButtonClicked = {
            onBackButtonClicked()
        }
        pageView.onRefreshPulled = {
            onRefreshPulled()
        }
        loadPage()
    }

    override fun onPause() {
        super.onPause()
        pageView.alertHandler = null
    }

    open fun createPageView(): TextPageScreenView {
        return TextPageScreenView(context, this)
    }

    override fun createView(): TextPageScreenView {
        return pageView
    }

    open fun isLoaded(): Boolean {
        return loaded
    }

    /**
     * While loaded is still false, its default, the title goes to the app bar. Once
     * setLoaded(true) has been called, it goes to the page's own title instead.
     */
    open fun showTextPage(textPage: TextPage) {
        if (isLoaded()) {
            pageView.title = textPage.getTitle()
        } else {
            pageView.appBarTitle = textPage.getTitle()
        }
        pageView.imageUrl = textPage.getImageUrl()
        pageView.setHtmlText(textPage.getText())
    }

    open fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }

    private fun loadPage() {
        // Cancels any running request first, so a refresh started during a load replaces the older
        // request.
        request?.cancel()
        pageView.isRefreshing = true

        request = ItemListRequest(
            url = requestUrlPath,
            parser = ::parseTextPage,
            authenticated = requiresLogin,
            onSuccess = ::onPageLoaded,
            onError = { error, code ->
                onPageError(error, code)
            }
        )
    }

    private fun parseTextPage(it: JSONObject): TextPage {
        return TextPage(it)
    }

    private fun onPageLoaded(textPage: TextPage) {
        pageView.isRefreshing = false
        showTextPage(textPage)
    }

    /**
     * Every failure shows the same generic retry dialog, and its Cancel button pops this screen.
     */
    private fun onPageError(
        error: String,
        code: Int?
    ) {
        pageView.isRefreshing = false

        val view = pageView
        val alert = AlertDialog()
        alert.setText(getStringResource(context, StringIds.requestFailedText))
        alert.setTitle(getStringResource(context, StringIds.requestFailedTitle))
        alert.setConfirmButton(getStringResource(context, StringIds.retry)) {
            retryLoad()
        }
        alert.setCancelButton(getStringResource(context, StringIds.cancel)) {
            leaveScreen()
        }

        view.alertHandler = alert
    }

    private fun retryLoad() {
        loadPage()
    }

    private fun leaveScreen() {
        parentContainer?.pop()
    }

    private fun onBackButtonClicked() {
        parentContainer?.pop()
    }

    private fun onRefreshPulled() {
        loadPage()
    }

    companion object {
        /**
         * The privacy statement is fetched without authentication. The terms page below passes
         * true, so it needs a signed-in user.
         */
        fun createPrivacyStatement(): TextPageScreen {
            return TextPageScreen("textpages/privacy_statement")
        }

        fun createTermsAndConditions(): TextPageScreen {
            return TextPageScreen("splitBill/termsAndConditions", true)
        }
    }
}
