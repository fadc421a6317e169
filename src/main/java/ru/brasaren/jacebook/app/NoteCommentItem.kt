/*
 * Holds one comment on a note, tied to it through noteId, with its author's details.
 */
package ru.brasaren.jacebook.app

data class NoteCommentItem(
    val id: Long,
    val noteId: Long,
    val authorId: Long,
    val authorName: String,
    val authorUsername: String,
    val authorAvatarUrl: String,
    val body: String,
    val createdAt: String
)
