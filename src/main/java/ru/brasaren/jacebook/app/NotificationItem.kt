package ru.brasaren.jacebook.app

/**
 * Value type: equals, hashCode and copy cover all nine fields.
 */
data class NotificationItem(
    val id: Long,
    val type: String,
    val message: String,
    val actorName: String,
    val actorAvatarUrl: String,
    val createdAt: String,
    val targetUrl: String,
    val read: Boolean,
    val count: Int
)
