/*
 * Backs the transactions tab. Its title and content come from the transactions page. It delegates
 * reloading to the wrapped GroupDetailViewModel and reads that model's group state for its
 * summary. isExpanded is Compose state and starts expanded.
 */
package app.splitbill.group

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.util.getStringResource
import app.main.StringIds
import app.screens.base.BaseScreen2

class InformationPageModel(val informationPage: GroupDetailViewModel) : BaseScreen2() {
    var isExpanded by mutableStateOf(true)

    private val content = SplitBillGroupDetailTransactionsPageView(this)

    override fun getTitle(context: Context): String = getStringResource(context, StringIds.transactionsPageTabTitle)

    override fun createContent(): app.screens.base.CheckInPageContent = content

    fun reload() {
        informationPage.reload()
    }

    /**
     * Recomputed on each read and null until the wrapped model has loaded a group.
     */
    val paymentSummary get() = informationPage.group?.transactions
}
