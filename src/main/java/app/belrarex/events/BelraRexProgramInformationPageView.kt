/*
 * Renders the information page. It shows an alert while the page is active and its alert is
 * visible, then the text page with the loaded content and loading flag. The trailing lambda calls
 * page.refresh.
 */
package app.belrarex.events

import androidx.compose.runtime.Composable
import app.screens.base.CheckInPageContent
import app.ui.compose.alertFromHandler
import nl.fentevex.base.screens.textpage.textPageView

class BelraRexProgramInformationPageView(private val page: BelraRexProgramInformationPage) : CheckInPageContent {

    @Composable
    private fun HandleAlert() {

        if (page.active) {
            if (page.getAlert()?.isVisible == true) {
                page.getAlert()?.let { alertFromHandler(it) }
            }
        }

    }


    @Composable
    override fun Content() {
        HandleAlert()
        textPageView(
            page = page.getInformation(),
            isLoading = page.isLoading3(),
            refreshing = false,
        ) {
            page.refresh()
        }
    }
}
