/*
 * Supplies a chat list view whose rows show each summary's vacancy title as the title and its
 * vacancy subtitle as the subtitle.
 */
package app.priviria.chats

import priviria.chat.ChatPresenter
import priviria.chat.ChatsListPageView
import priviria.chat.PriviRiaChatSummary

class ChatsAdapter(page: ChatPresenter) : ChatsListPageView(page) {
    override fun PriviRiaChatSummary.getTitle(): String {
        return vacancy.title
    }

    override fun PriviRiaChatSummary.getSubtitle(): String {
        return vacancy.subtitle
    }
}
