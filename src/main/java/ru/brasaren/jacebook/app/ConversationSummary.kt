package ru.brasaren.jacebook.app

/**
 * One inbox row. otherUserUsername is blank when no other member is known.
 */
data class ConversationSummary(
    val id: Long,
    val displayName: String,
    val otherUserUsername: String,
    val lastMessage: String,
    val unreadCount: Int,
)
