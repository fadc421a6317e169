/*
 * Holds one message: sender, body text, creation time and attachment name, kind and URL.
 */
package ru.brasaren.jacebook.app

data class MessageItem(
    val id: Long,
    val senderId: Long,
    val senderName: String,
    val senderUsername: String,
    val body: String,
    val createdAt: String,
    val attachmentName: String,
    val attachmentKind: String,
    val attachmentUrl: String,
)
