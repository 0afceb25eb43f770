package priviria.applicants

import priviria.chat.ChatPresenter
import priviria.chat.ChatsListPageView
import priviria.chat.PriviRiaChatSummary

class ApplicantsPager(page: ChatPresenter) : ChatsListPageView(page) {

    /**
     * Rows show the applicant's name as title and subtitle as subtitle.
     */
    override fun PriviRiaChatSummary.getTitle() = applicant.displayName

    override fun PriviRiaChatSummary.getSubtitle() = applicant.subtitle

}
