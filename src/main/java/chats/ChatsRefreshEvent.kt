package chats

/**
 * Posted on EventBus2 after a chat message was sent; the chat lists (my applications, applicants)
 * reload.
 */
class ChatsRefreshEvent
