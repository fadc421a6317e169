/*
 * Immutable post record holding author and wall owner names, text body, image link, creation time
 * as text, like and comment counts, and a likedByMe flag.
 */
package ru.brasaren.jacebook.app

data class PostItem(
    val id: Long,
    val authorId: Long,
    val authorName: String,
    val authorUsername: String,
    val authorAvatarUrl: String,
    val wallOwnerName: String,
    val wallOwnerUsername: String,
    val body: String,
    val imageUrl: String,
    val createdAt: String,
    val likeCount: Int,
    val commentCount: Int,
    val likedByMe: Boolean,
)
