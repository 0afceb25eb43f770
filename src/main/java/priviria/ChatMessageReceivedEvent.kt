package priviria

/** Posted on EventBus2 when a job-market chat push arrives, so open chats can load the new message. */
class ChatMessageReceivedEvent
