package ru.brasaren.jacebook.app

/**
 * One comment under a post; createdAt stays the server's string.
 */
data class CommentItem(
    val authorName: String,
    val authorUsername: String,
    val body: String,
    val createdAt: String,
)
