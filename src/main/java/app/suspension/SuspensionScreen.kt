package app.suspension

import model.Suspension
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreenView
import org.json.JSONObject
import app.screens.ScreenView

/**
 * Shows one suspension as a text page. Pull-to-refresh asks for it again by id.
 */
internal class SuspensionScreen(private val suspension: Suspension) : DeferredActionScreen() {
    private val textPageView: TextPageScreenView by lazy { TextPageScreenView(context, this) }
    private var request: ItemListRequest? = null

    override fun installInsetsListener() {
        super.installInsetsListener()
        getTextPageView().setOnRefreshPulled {
            updateData()
        }
        getTextPageView().setOnBackButtonClicked {
            parentContainer?.pop()
        }
        // The suspension passed in is shown at once, before any refresh.
        showSuspension(suspension)
    }

    override fun createView(): ScreenView {
        return getTextPageView()
    }

    private fun getTextPageView(): TextPageScreenView {
        return textPageView
    }

    private fun showSuspension(suspension: Suspension) {
        getTextPageView().setTitle(suspension.getTitle())
        getTextPageView().setSubtitle(suspension.getSubtitle())
        getTextPageView().setHtmlString(suspension.getHtmlString())
    }

    private fun updateData() {
        // Any request still held from an earlier pull is cancelled before it is replaced.
        request?.cancel()
        getTextPageView().setRefreshing(true)

        // For id 42 the uri is "suspensions/42".
        request = ItemListRequest(
            uri = "suspensions/${suspension.getId()}",
            converter = this@SuspensionScreen::parseSuspension,
            onResult = this@SuspensionScreen::onLoaded,
            onError = this@SuspensionScreen::onLoadError
        )
    }

    private fun parseSuspension(jsonObject: JSONObject): Suspension {
        return Suspension(jsonObject)
    }

    private fun onLoaded(suspension: Suspension) {
        // The refreshing indicator is cleared on success and on error alike.
        getTextPageView().setRefreshing(false)
        showSuspension(suspension)
    }

    /**
     * The message and code are not used. The page keeps whatever it showed before.
     */
    private fun onLoadError(error: String, code: Int?) {
        getTextPageView().setRefreshing(false)
    }
}
