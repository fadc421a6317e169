package ru.brasaren.jacebook.app

/**
 * The newest page of a conversation; hasOlder tells whether earlier messages exist.
 */
data class ConversationDetail(
    val conversation: ConversationSummary,
    val messages: List<MessageItem>,
    val hasOlder: Boolean,
)
