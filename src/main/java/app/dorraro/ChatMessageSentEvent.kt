package app.dorraro

/** Posted on EventBus2 after the user sent a message in the chat about a vacancy. */
class ChatMessageSentEvent(val vacancyId: String)
