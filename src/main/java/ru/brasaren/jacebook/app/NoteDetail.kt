/*
 * Pairs one note with a list of comment items in a single value with read-only properties.
 */
package ru.brasaren.jacebook.app

data class NoteDetail(
    val note: NoteItem,
    val comments: List<NoteCommentItem>
)
