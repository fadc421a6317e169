/*
 * Pairs one post with its list of comments as one immutable value.
 */
package ru.brasaren.jacebook.app

data class PostDetail(
    val post: PostItem,
    val comments: List<CommentItem>,
)
