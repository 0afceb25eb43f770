/*
 * Shows one suspension as a text page with a title, a subtitle and an HTML body, and reloads it
 * from the suspensions endpoint when the user pulls to refresh. onCreate wires the view's refresh
 * and back callbacks, then fills the page from the suspension passed in. A refresh builds a
 * request whose parser, success and error callbacks all lead back to this screen.
 */
package app.suspension

import app.models.Suspension
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreenView
import org.json.JSONObject
import app.screens.ScreenView

internal class SuspensionScreen(private val suspension: Suspension) : DeferredActionScreen() {
    private val textPageView: TextPageScreenView by lazy { TextPageScreenView(getContext(), this) }
    /**
     * Holds the latest refresh request so that a new pull can cancel it before replacing it; it
     * stays null until the first refresh.
     */
    private var request: ItemListRequest<Suspension>? = null

    override fun onCreate() {
        super.onCreate()
        getTextPageView().onRefreshPulled = {
            updateData()
        }
        getTextPageView().onBackButtonClicked = {
            parentContainer?.pop()
        }
        showSuspension(suspension)
    }

    override fun createView(): ScreenView {
        return getTextPageView()
    }

    @JvmName("textPageScreenView")
    private fun getTextPageView(): TextPageScreenView {
        return textPageView
    }

    private fun showSuspension(suspension: Suspension) {
        getTextPageView().title = suspension.title
        getTextPageView().subtitle = suspension.subtitle
        getTextPageView().htmlString = suspension.text
    }

    private fun updateData() {
        request?.cancel()
        getTextPageView().isRefreshing = true

        request = ItemListRequest(
            url = "suspensions/${suspension.id}",
            parser = this@SuspensionScreen::parseSuspension,
            onSuccess = this@SuspensionScreen::onLoaded,
            onError = this@SuspensionScreen::onLoadError
        )
    }

    private fun parseSuspension(jsonObject: JSONObject): Suspension {
        return Suspension(jsonObject)
    }

    private fun onLoaded(suspension: Suspension) {
        getTextPageView().isRefreshing = false
        showSuspension(suspension)
    }

    /**
     * Only the refresh spinner is stopped, and the suspension already on the page stays visible;
     * the error text and code are not used.
     */
    private fun onLoadError(error: String, code: Int?) {
        getTextPageView().isRefreshing = false
    }
}
