/*
 * Immutable feed entry: ids, texts, image URL and counts; only targetUrl may be null, and equality
 * compares all fields.
 */
package ru.brasaren.jacebook.app

data class FeedStory(
    val type: String,
    val postId: Long,
    val authorId: Long,
    val authorUsername: String,
    val title: String,
    val subtitle: String,
    val body: String,
    val imageUrl: String,
    val meta: String,
    val targetUrl: String?,
    val likeCount: Int,
    val commentCount: Int,
    val likedByMe: Boolean
)
