/*
 * Loads one text page from textpages/events_information. It keeps the content, the loading flag
 * and the alert in Compose state, which the view reads through the getters. onEnter reloads only
 * when the last successful load is more than 30 minutes old. refresh and retry go through
 * loadInformation, which cancels any earlier request before starting a new one. Pausing or closing
 * cancels the pending request.
 */
package app.belrarex.events

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.core.AlertDialog
import app.screens.base.BaseScreen2
import app.util.getStringResource
import android.content.Context
import app.main.StringIds
import nl.fentevex.base.networking.requests.ItemListRequest
import nl.fentevex.base.networking.requests.NetworkRequest
import nl.fentevex.base.screens.textpage.TextPage

class BelraRexProgramInformationPage : BaseScreen2() {

    private var request: NetworkRequest? = null
    /**
     * This starts at 0 and is set only on success, so the first onEnter always loads.
     */
    private var lastLoadTime: Long = 0

    private val alertState: MutableState<AlertDialog?> = mutableStateOf(null)
    private val loadingState = mutableStateOf(false)
    private val selectedItem: MutableState<TextPage?> = mutableStateOf(null)

    private val pageView: BelraRexProgramInformationPageView = BelraRexProgramInformationPageView(this)

    override fun getTitle(context: Context): String {
        return getStringResource(context, StringIds.eventsInformationTitle)
    }

    fun getAlert(): AlertDialog? {
        return alertState.value
    }

    fun setAlert(value: AlertDialog?) {
        alertState.value = value
    }

    override fun createContent(): BelraRexProgramInformationPageView
        = pageView

    fun getInformation(): TextPage? {
        return selectedItem.value
    }

    fun setInformation(information: TextPage?) {
        selectedItem.value = information
    }

    fun isLoading3(): Boolean {
        return loadingState.value
    }

    fun setLoading4(value: Boolean) {
        loadingState.value = value
    }

    override fun onEnter() {
        // reload when the last load is older than 30 minutes
        if (System.currentTimeMillis() - lastLoadTime > 30*60*1000L) {
            refresh()
        }
    }

    override fun onRefresh() {
        // onRefresh only clears the alert and starts no load.
        setAlert(null)
    }

    override fun onPause() {
        request?.cancel()
    }

    override fun onClose() {
        request?.cancel()
    }

    fun refresh() {
        loadInformation()
    }

    private fun loadInformation() {
        // Cancelling first means a repeat refresh or retry replaces the stored request rather than
        // adding another one.
        request?.cancel()

        setLoading4(true)
        request = ItemListRequest(
            url = "textpages/events_information",
            parser = { TextPage(it) },
            onSuccess = { item ->
                lastLoadTime = System.currentTimeMillis()
                setLoading4(false)
                setInformation(item)
            },
            onError = { error, errorCode ->
                setLoading4(false)
                setAlert(AlertDialog.retryCancelDialog(onRetryClicked = {
                    loadInformation()
                }))
            },
        )
    }
}
