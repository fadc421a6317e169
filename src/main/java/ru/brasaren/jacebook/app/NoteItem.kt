/*
 * Holds one note with its author's details, title and body, timestamps kept as strings, and counts
 * of likes and comments.
 */
package ru.brasaren.jacebook.app

data class NoteItem(
    val id: Long,
    val authorId: Long,
    val authorName: String,
    val authorUsername: String,
    val authorAvatarUrl: String,
    val title: String,
    val body: String,
    val createdAt: String,
    val updatedAt: String,
    val likeCount: Int,
    val likedByMe: Boolean,
    val commentCount: Int
)
